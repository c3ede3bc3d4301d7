/*
 * Holds the version text in one shared instance; the private constructor keeps INSTANCE the only
 * one.
 */
package jp.fenvalor.copper;

/**
 * Copperのバージョン情報。
 */
public final class CopperVersion {
    public static final CopperVersion INSTANCE = new CopperVersion();

    /**
     * 出力のproducerに入れる文字列。
     */
    public final String longVersion = "Copper 1.0";

    private CopperVersion() {
    }
}
