#!/usr/bin/env python3
"""Stand-in for the app's outside server, https://app.example, for host runs on this machine.

android/host.sh starts it on a loopback port and points app.example at it (a setting of the host
run, not of the app). It serves:
  GET /api/v1/<lang>/quotes  {"quotes": [...]} for that language, from quotes.json beside this file
                             (404 for a language it does not hold, so the daily-quote work retries);
  GET /media/<path>          the lesson files under media/ beside this file.
Usage: quote_server.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, "media")
with open(os.path.join(HERE, "quotes.json"), encoding="utf-8") as f:
    QUOTES = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        if len(parts) == 4 and parts[:2] == ["api", "v1"] and parts[3] == "quotes" and parts[2] in QUOTES:
            body = json.dumps({"quotes": QUOTES[parts[2]]}, ensure_ascii=False).encode("utf-8")
            return self.reply(200, "application/json; charset=utf-8", body)
        if parts[0] == "media":
            path = os.path.realpath(os.path.join(MEDIA, *parts[1:]))
            if path.startswith(MEDIA + os.sep) and os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply(200, "audio/wav", f.read())
        self.reply(404, "text/plain", b"not found")

    def reply(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
