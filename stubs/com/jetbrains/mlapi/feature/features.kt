// Stand-in for the ML API's feature types: value types, signatures, features and feature sets.
package com.jetbrains.mlapi.feature

interface FeatureValueType {
  fun isSupersetOf(type: FeatureValueType): Boolean = this == type
}

sealed class PrimitiveType : FeatureValueType {
  data object Boolean : PrimitiveType()
  data object Double : PrimitiveType()
  data object Float : PrimitiveType()
  data object Int32 : PrimitiveType()
  data object Int64 : PrimitiveType()
  data object String : PrimitiveType()
}

class UnionType(private vararg val types: FeatureValueType) : FeatureValueType {
  override fun isSupersetOf(type: FeatureValueType): Boolean = types.any { it.isSupersetOf(type) }
}

data class FeatureSignature(val name: String, val type: FeatureValueType)

data class Feature(val signature: FeatureSignature, val value: Any)

class FeatureDeclaration<T : Any>(val name: String, val type: FeatureValueType) {
  fun with(value: T): Feature = Feature(FeatureSignature(name, type), value)

  companion object {
    fun float(name: String): FeatureDeclaration<Float> = FeatureDeclaration(name, PrimitiveType.Float)
    fun string(name: String): FeatureDeclaration<String> = FeatureDeclaration(name, PrimitiveType.String)
  }
}

interface FeatureSet {
  fun contains(signature: FeatureSignature): Boolean

  fun selectMissingSignatures(provided: Collection<FeatureSignature>): Collection<FeatureSignature>

  fun selectMissingFeatures(features: Collection<Feature>): Collection<FeatureSignature> =
    selectMissingSignatures(features.map { it.signature })

  fun selectFeatures(features: Collection<Feature>): List<Feature> = features.filter { contains(it.signature) }
}
