/*
 * Tests CopyDirectEngine on rules built by hand, and defines two helpers that other test classes
 * reuse. installApp registers a browsable activity for a scheme with Robolectric's package
 * manager. useRules sets the private cached field of the catalog, engine and custom rules by
 * reflection, then merges any custom rules, so each call starts from a known rule set. Every test
 * here first installs a demo app for the "demo" scheme and ends by going back to the bundled
 * catalog.
 */
package com.prirafen.enhance.copydirect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// An app on the phone whose activity takes action on scheme URIs.
internal fun installApp(ctx: Context, pkg: String, action: String, scheme: String) {
    // The activity class name is derived from the package, so calling this twice for one package
    // names the same component.
    val component = ComponentName(pkg, "$pkg.Main")
    shadowOf(ctx.packageManager).addActivityIfNotPresent(component)
    // The filter has the DEFAULT and BROWSABLE categories plus the scheme, so an implicit intent
    // with that action and a URI of that scheme resolves to this activity.
    shadowOf(ctx.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme(scheme)
    })
}

// The rule caches are process-wide: start from the given catalog (null: the bundled one) and custom rules.
internal fun useRules(ctx: Context, catalog: CopyDirectCatalog.Snapshot?, custom: List<RuleFormat.Entry> = emptyList()) {
    // Only the catalog cache receives the given snapshot; the engine and custom-rule caches are
    // set to null. The field name "cached" is looked up by string, so renaming that field in any
    // of the three objects breaks every test that uses this helper.
    for (owner in listOf(CopyDirectCatalog, CopyDirectEngine, CustomRules)) {
        owner.javaClass.getDeclaredField("cached").apply { isAccessible = true }.set(owner, if (owner === CopyDirectCatalog) catalog else null)
    }
    // Custom rules are merged only after all caches are cleared, so they are added on top of the
    // chosen catalog.
    if (custom.isNotEmpty()) CustomRules.merge(ctx, custom)
}

@RunWith(RobolectricTestRunner::class)
class CopyDirectEngineTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun rule(key: String, name: String, trigger: String, vararg more: Pair<String, Any>) = CopyDirectCatalog.Rule(
        "sec", key, name, "com.example.demo", false,
        JSONObject(mapOf(
            "triggers" to JSONArray(listOf(trigger)), "extract" to JSONArray(), "template" to "demo://\${match}",
            "parse" to false, "intent" to false, "action" to Intent.ACTION_VIEW,
        ) + more),
    )

    private fun hits(text: String, vararg rules: CopyDirectCatalog.Rule, custom: List<RuleFormat.Entry> = emptyList()): List<CopyDirectEngine.Hit> {
        // The snapshot has no sections, only the given rules, so bubbleHits sees exactly these
        // rules plus any custom ones.
        useRules(ctx, CopyDirectCatalog.Snapshot(emptyList(), rules.toList()), custom)
        return CopyDirectEngine.bubbleHits(ctx, text, searchText = null)
    }

    @Before
    fun install() = installApp(ctx, "com.example.demo", Intent.ACTION_VIEW, "demo")

    @After
    fun reset() = useRules(ctx, null)

    @Test
    fun wholeBubbleRuleNeedsTheWholeTextInTheBubbleOnly() {
        // With wholeBubble set, "码 123456" gives no bubble hit because the trigger must cover the
        // whole text. recognize still matches it, and the same trigger without the flag hits it in
        // the bubble too.
        val whole = rule("k1", "A", "\\d{6}", "wholeBubble" to true)
        assertEquals(emptyList<Any>(), hits("码 123456", whole))
        assertEquals("demo://123456", hits("123456", whole).single().intent.dataString)
        assertEquals("demo://123456", CopyDirectEngine.recognize(ctx, "码 123456")!!.intent.dataString)
        assertEquals("demo://123456", hits("码 123456", rule("k1", "A", "\\d{6}")).single().intent.dataString)
    }

    @Test
    fun sectionAndRuleSwitchesTurnTheRuleOff() {
        val r = rule("k1", "A", "\\d{6}")
        // The section key "sec" and the rule key "k1" are read from Settings.Secure: 0 on either
        // turns the rule off, and only with both set to 1 does it hit.
        Settings.Secure.putInt(ctx.contentResolver, "sec", 0)
        assertEquals(emptyList<Any>(), hits("123456", r))
        Settings.Secure.putInt(ctx.contentResolver, "sec", 1)
        Settings.Secure.putInt(ctx.contentResolver, "k1", 0)
        assertEquals(emptyList<Any>(), hits("123456", r))
        Settings.Secure.putInt(ctx.contentResolver, "k1", 1)
        assertEquals(1, hits("123456", r).size)
    }

    @Test
    fun anExtraThatFailsToExpandVoidsTheHit() {
        // Both rules take the number into group 1 with parse on. Rule A's extra names p2, which
        // does not exist, so A's hit is dropped and only B remains, with n = "42".
        val group = arrayOf("extract" to JSONArray(listOf("(\\d+)")), "parse" to true)
        val hit = hits(
            "no 42",
            rule("k1", "A", "\\d+", *group, "extras" to JSONObject(mapOf("n" to "\${p2}"))),
            rule("k2", "B", "\\d+", *group, "extras" to JSONObject(mapOf("n" to "\${p1}"))),
        ).single()
        assertEquals("B", hit.appName)
        assertEquals("42", hit.intent.getStringExtra("n"))
    }

    @Test
    fun oneHitPerAppWithBuiltInRulesFirst() {
        val custom = RuleFormat.Entry(name = "A", pkg = "com.example.demo", trigger = "\\d+", template = "demo://custom")
        val hit = hits("no 42", rule("k1", "A", "\\d+"), rule("k2", "A", "no"), custom = listOf(custom)).single()
        assertEquals("demo://42", hit.intent.dataString)
    }
}
