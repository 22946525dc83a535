// Stands in for the portal's recognised entity (com.miui.contentextension.data.recognition.Entity).
package com.miui.contentextension.data.recognition

class Entity(val text: String, val entityClass: String, start: Int, end: Int)
