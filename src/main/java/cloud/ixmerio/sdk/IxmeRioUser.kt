package cloud.ixmerio.sdk

data class IxmeRioUser(
    /**
     * 외부에서 제공하는 고객 아이디
     */
    var userId: String? = "",
    var userName: String? = null,
    var age: Int? = null,
    var gender: IxmeRioUserGender? = IxmeRioUserGender.Neutral
) {
    public var userScore: Int? = null

    val customParameters = LinkedHashMap<String, String>()

    override fun toString(): String {
        return "IxmeRioUser(userId=$userId, userName=$userName, age=$age, gender=$gender)"
    }

    /**
     * 회원 정보 이외에 방송 정보, 상품 정보 등에 추가로 사용자가 설정해야 하는 값이 있는 경우에
     * [IxmeRioUser]를 생성한 후 아래의 method를 사용해서 Key-Value로 구성된 사용자 정보를 저장하면 됩니다
     *
     * __주의__
     * <br />
     * Key | Value 에 아래의 단어를 사용할 수 없습니다
     * <br />
     *
     * Key >> userId, userName, gender, age, userScore
     *
     * @param key 사용자 데이터의 키값
     * @param value 사용자 데이터의 키에 대한 값
     */
    fun addCustomParameter(key: String, value: String) {
        customParameters[key] = value
    }

    /**
     * Nulls are skipped, so the default userId "" is still sent while a null userName is left out.
     * customParameters are added last, so a key such as "age" replaces the built-in value.
     */
    fun convertQueryParameters(): Map<String, String> {
        HashMap<String, String>().apply {
            userId?.let {
                put("userId", it)
            }
            userName?.let {
                put("userName", it)
            }
            gender?.let {
                put("gender", it.value)
            }
            age?.let {
                put("age", it.toInt().toString())
            }
            userScore?.let {
                put("userScore", it.toInt().toString())
            }
            putAll(customParameters)
            return this
        }
    }

    /**
     * userScore and customParameters take no part in equality or hashing. Two users differing only
     * in those compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IxmeRioUser) return false

        if (userId != other.userId) return false
        if (userName != other.userName) return false
        if (age != other.age) return false
        if (gender != other.gender) return false

        return true
    }

    override fun hashCode(): Int {
        var result = userId?.hashCode() ?: 0
        result = 31 * result + (userName?.hashCode() ?: 0)
        result = 31 * result + (age?.hashCode() ?: 0)
        result = 31 * result + (gender?.hashCode() ?: 0)
        return result
    }
}
