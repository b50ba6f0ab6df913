/*
 * Provides ARouter's SerializationService at /service/json by delegating every call to one shared
 * Gson instance. Any failure is rethrown as a RuntimeException that carries the cause and its
 * message.
 */
package vi.com.temon.router

import android.content.Context

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.service.SerializationService
import com.google.gson.Gson

import java.lang.reflect.Type

/**
 * ARouter json 服务实现，使用 Gson
 */
@Route(path = "/service/json")
class JsonServiceImpl : SerializationService {
    private val gson = Gson()

    /**
     * Nothing to set up, because the Gson instance is created with the object.
     */
    override fun init(context: Context?) {}

    override fun <T> json2Object(input: String?, clazz: Class<T>): T {
        return try {
            gson.fromJson(input, clazz)
        } catch (e: Exception) {
            throw RuntimeException("JSON deserialization failed: ${e.message}", e)
        }
    }

    override fun object2Json(instance: Any?): String {
        return try {
            gson.toJson(instance)
        } catch (e: Exception) {
            throw RuntimeException("JSON serialization failed: ${e.message}", e)
        }
    }

    /**
     * Takes a Type rather than a Class, so parameterized types such as a List of beans can be
     * read.
     */
    override fun <T> parseObject(input: String?, clazz: Type): T {
        return try {
            gson.fromJson(input, clazz)
        } catch (e: Exception) {
            throw RuntimeException("JSON deserialization failed: ${e.message}", e)
        }
    }
}
