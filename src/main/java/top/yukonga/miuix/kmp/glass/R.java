package top.yukonga.miuix.kmp.glass;

/**
 * This stub class mirrors the generated `R` entry in `top.yukonga.miuix.kmp.glass`.
 */
public final class R {
    private R() {}
}
