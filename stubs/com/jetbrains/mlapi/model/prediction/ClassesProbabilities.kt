// Stand-in for the ML API's class probabilities prediction.
package com.jetbrains.mlapi.model.prediction

data class ClassesProbabilities(val probabilities: Map<String, Double>)
