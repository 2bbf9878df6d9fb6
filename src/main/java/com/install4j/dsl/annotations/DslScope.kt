package com.install4j.dsl.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks Kotlin DSL builder types so that nested scope functions cannot
 * accidentally resolve members of outer scopes by mistake.
 */
@DslMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class DslScope
