// Stand-in for the host's trial promotion: which page a trial state shows.
package com.intellij.platform.trialPromotion.idesWithFreeTier

enum class TrialPageKind {
  TRIAL_AVAILABLE, TRIAL_ACTIVE, TRIAL_EXPIRING_TODAY, TRIAL_ENDED, FREE, TRIAL_ERROR
}
