/*
 * Value type for four-character structure codes, with a registry that hands out one shared
 * instance per code.
 */
package com.install4j.image.multires

/**
 * Four-character structure code; instances obtained through [intern] are shared per code.
 */
data class StructureId(val code: String) {

    val codeBytes: ByteArray = code.toByteArray(Charsets.US_ASCII)

    companion object {
        // Declared before the constants below, because companion properties initialize in order
        // and those intern calls need the map.
        private val registry = mutableMapOf<String, StructureId>()

        // Synchronized so concurrent callers asking for the same code receive the same instance.
        @Synchronized
        fun intern(code: String): StructureId = registry.getOrPut(code) { StructureId(code) }

        fun internBytes(bytes: ByteArray): StructureId = intern(String(bytes, Charsets.UTF_8))

        val vsrnStructure: StructureId = intern("vSrn")
        val bwspStructure: StructureId = intern("bwsp")
        val icvpStructure: StructureId = intern("icvp")
        val pbbkStructure: StructureId = intern("pBBk")
        val icvlStructure: StructureId = intern("icvl")
        val icnvStructure: StructureId = intern("icnv")
        val ilocStructure: StructureId = intern("Iloc")
    }
}
