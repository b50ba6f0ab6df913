/*
 * Turns hex replies from the serial ports into readings, choosing the decoder by which configured
 * port code the reply came from. Each method compares serialCode with a port's ck value.
 * Main-board data goes to Data101Parse, while hex from the temperature and lift boards is decoded
 * as JSON through Gson. Any exception is swallowed, so callers get null (or -1 for the Int
 * results) both for a reply from another port and for a bad frame.
 */
package vi.com.temon.helper.serial

import com.google.gson.Gson
import com.vi.vioserial.util.SerialDataUtils
import vi.com.temon.app.App
import vi.com.temon.model.bean.SerialInfo

object ComParseData {
    /**
     * Read from settings once, when the object is first used; nothing here reloads it, so a port
     * change made later is not seen.
     */
    private var mSerialInfo: SerialInfo? = App.instance().dataManager().settings().serialInfo
    private val mGson = Gson()


    fun parseTemp(serialCode: String?, hexData: String?): ComDataBean.Temp? {
        var result: ComDataBean.Temp? = null
        try {
            // The main-port check runs first, so if both ports share a code the Data101 decoder
            // wins; a null serialCode also matches when the configured code is null.
            if(serialCode == mSerialInfo?.mainSerial?.ck) {
                result = Data101Parse.parseTemp(hexData)
            } else if(serialCode == mSerialInfo?.tempSerial?.ck){
                // the temperature board answers with hex-encoded JSON
                result = mGson.fromJson<ComDataBean.Temp>(SerialDataUtils.hexStringToString(hexData), ComDataBean.Temp::class.java)
            }
        }catch (ex:Exception){}
        return result
    }

    fun parseSpring(serialCode: String?, hexData: String?): ComDataBean.DataStatus? {
        var result: ComDataBean.DataStatus? = null
        try {
            if (serialCode == mSerialInfo?.mainSerial?.ck) {
                result = Data101Parse.parseSpring(hexData)
            }
        } catch (ex: Exception) {
        }
        return result
    }

    fun parseLift(serialCode: String?, hexData: String?): ComDataBean.Lift? {
        var result: ComDataBean.Lift? = null
        try {
            if(serialCode == mSerialInfo?.liftSerial?.ck) {
                result = mGson.fromJson<ComDataBean.Lift>(SerialDataUtils.hexStringToString(hexData), ComDataBean.Lift::class.java)
            }
        }catch (ex:Exception){}
        return result
    }

    fun parseLight(serialCode: String?, hexData: String?): Int {
        var result = -1
        try {
            if(serialCode == mSerialInfo?.mainSerial?.ck) {
                result = Data101Parse.parseLight(hexData)
            }
        }catch (ex:Exception){}
        return result
    }

    fun parseOpenResult(serialCode: String?, hexData: String?): Int {
        var result = -1
        try {
            if(serialCode == mSerialInfo?.mainSerial?.ck) {
                result = Data101Parse.parseOpenResult(hexData)
            }
        }catch (ex:Exception){}
        return result
    }


    fun parseVersion(serialCode: String?, hexData: String?): ComDataBean.Version? {
        var result:ComDataBean.Version? = null
        try {
            if(serialCode == mSerialInfo?.mainSerial?.ck) {
                result = Data101Parse.parseVersion(hexData)
            }
        }catch (ex:Exception){}
        return result
    }
}
