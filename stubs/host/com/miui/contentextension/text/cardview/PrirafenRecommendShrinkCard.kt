// Stands in for the portal's small recommendation card (com.miui.contentextension.text.cardview.PrirafenRecommendShrinkCard).
package com.miui.contentextension.text.cardview

import android.content.Context

class PrirafenRecommendShrinkCard(context: Context) : PrirafenRecommendBaseCard(context)
