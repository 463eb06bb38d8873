// The three states a licence can be in, as LicenceRules.evaluate reports them and the screens show them.
package unnamed

enum class LicenceState { TRIAL, ACTIVE, ENDED }
