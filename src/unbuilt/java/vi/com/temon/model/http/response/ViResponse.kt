/*
 * Response envelope carrying a string code, a string message and a nullable typed payload.
 */
package vi.com.temon.model.http.response

class ViResponse<T> {
    var respCode: String? = null

    var respMsg: String? = null

    var data: T? = null
}
