package top.yukonga.miuix.kmp.material;

/**
 * This stub class mirrors the generated `R` entry in `top.yukonga.miuix.kmp.material`.
 */
public final class R {
    private R() {}
}
