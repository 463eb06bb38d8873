// One cast entry: the person's name, the part played and a portrait address ("" when unknown).
package unnamed

data class CastMember(val name: String, val role: String = "", val photo: String = "")
