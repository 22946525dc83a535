// Stands in for the content catcher's gesture listener, which it sets on the pages it is configured for.
package com.miui.contentcatcher

class Interceptor
