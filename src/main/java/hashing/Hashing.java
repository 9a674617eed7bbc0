package hashing;

public final class Hashing {
    private Hashing() {
    }

    // One step of a data class hash: the running hash plus the field's hash, times the multiplier.
    public static int combine(int hash, int multiplier, String field) {
        return (hash + field.hashCode()) * multiplier;
    }
}
