/*
 * Generic response envelope with an integer status code, a nullable message and a nullable typed
 * payload, read and written through explicit accessors.
 */
package vi.com.temon.model.http.response

class HttpResponse<T>{
    private var code = 0

    private var message: String? = null

    private var data: T? = null

    /**
     * True only for code 1, so the default of 0 reads as failure.
     */
    val isSuccess:Boolean
        get() = code == 1

    fun getCode(): Int {
        return code
    }

    fun setCode(code: Int) {
        this.code = code
    }

    fun getMessage(): String? {
        return message
    }

    fun setMessage(message: String?) {
        this.message = message
    }

    fun getData(): T? {
        return data
    }

    fun setData(data: T?) {
        this.data = data
    }
}
