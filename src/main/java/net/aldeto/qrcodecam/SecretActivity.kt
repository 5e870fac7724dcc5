/*
 * Builds a three-line text from the wall clock. The first line is the entry of a 60-item card list
 * for the current minute, the second is the next minute's entry with a countdown in seconds, and
 * the third is the entry after that. A call that lands on second 0 also fires one 500 ms
 * vibration.
 */
package net.aldeto.qrcodecam

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.util.Calendar

class SecretActivity(context: Context)
{
    private var contexte: Context = context
    var message:String? = null
    /**
     * Holds sixty entries, one for each minute value from 0 to 59, so the current minute reads
     * directly as an index.
     */
    var tableauCartes: Array<String>? = arrayOf("AS ♠","4 ♥","7 ♣","10 ♦","ROI ♠","3 ♥","6 ♣","9 ♦","DAME ♠","2 ♥","5 ♣","8 ♦","VALET ♠","5 ♥",
        "JOKER","AS ♥","4 ♣","7 ♦","10 ♠","ROI ♥","3 ♣","6 ♦", "9 ♠","DAME ♥","2 ♣","5 ♦","8 ♠","VALET ♥","9 ♣","JOKER",
        "AS ♣","4 ♦","7 ♠","10 ♥","ROI ♣","3 ♦", "6 ♠","9 ♥","DAME ♣","2 ♦","5 ♠","8 ♥","VALET ♣","10 ♦","JOKER", 
        "AS ♦","4 ♠","7 ♥","10 ♣","ROI ♦","3 ♠", "6 ♥","9 ♣","DAME ♦","2 ♠","5 ♥","8 ♣","VALET ♦","ROI ♠","JOKER" )

    public fun GetMessage():String
    {
        val maintenant  = Calendar.getInstance().time
        var minuteActuelle = maintenant.minutes
        // Wraps past 59 to 0. At 12:59:45 the lines use indexes 59, 0 and 1, with 15 seconds
        // shown.
        val dansUneMinute  = if (minuteActuelle+1 <= 59) minuteActuelle+1 else 0
        val ensuiteUneMinute = if (dansUneMinute+1<= 59) dansUneMinute+1 else 0
        val seconde = maintenant.seconds

        if(seconde == 0)
            Vibrate()

        val messageTemp = "ACTUELLEMENT : ${ tableauCartes!![minuteActuelle]}\n" +
                "DANS ${60 -seconde} SECONDES : ${tableauCartes!![dansUneMinute]}\n" +
                "ENSUITE : ${tableauCartes!![ensuiteUneMinute]}"
        message = messageTemp
        return messageTemp
    }
    /**
     * Fires one 500 ms pulse, through VibrationEffect on API 26 and up and through the older
     * duration overload below that. It returns true even when the device has no vibrator.
     */
    fun Vibrate(): Boolean
    {
        val pattern = LongArray(1)
        pattern[0] = 500

        val vibrator = contexte.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        pattern[0],
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                vibrator.vibrate(pattern[0])
            }
        }
        return true
    }
}
