package tr.com.aldalia.tcv3.ttoop

import java.util.concurrent.CancellationException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Aday yaklaşımları YARIŞTIRIR: ilk BAŞARILI döneni kazanır, diğerleri iptal edilir;
 * kazanandan sonra başarıyla dönenler `onDiscard` ile geri bildirilir. Saf kotlinx-coroutines;
 * BLE/GATT detayı bilmez (adaylar sıradan suspend lambda'larıdır).
 *
 * DÖNEN DEĞER SÖZLEŞMESİ:
 *  - `null` dönen veya istisna atan aday elenmiş sayılır; hepsi elenirse sonuç `null`.
 *  - Bu yüzden geçerli bir aday sonucu `null` olamaz.
 */
object ConnectionRace {

    /** Yarışın kazananı: hangi aday [index]'iydi + onun döndürdüğü [value]. */
    data class Winner<T>(val index: Int, val value: T)

    /**
     * [attempts]'i eşzamanlı çalıştırır; `null` olmayan değer dönen ilk aday kazanır (kalanlar iptal).
     * Aday istisna atarsa o aday elenir, kalanlar beklenir. Hepsi elenirse `null`.
     *
     * [onDiscard]: kazanan belirlendikten sonra başarıyla dönen adayın değeri buraya verilir
     * (ör. tuttuğu kaynakları bırakmak için).
     */
    suspend fun <T> firstSuccess(
        attempts: List<suspend () -> T?>,
        onDiscard: (T) -> Unit,
    ): Winner<T>? {
        /**
         * With no attempts there is nothing to wait for, so return at once instead of awaiting a
         * deferred that would never complete.
         */
        if (attempts.isEmpty()) return null
        return coroutineScope {
            val winner = CompletableDeferred<Winner<T>?>()
            // Counts attempts not yet eliminated; only null or failed results decrement it, so the
            // null outcome fires only once every attempt has failed.
            val pending = atomic(attempts.size)
            val jobs = attempts.mapIndexed { i, attempt ->
                launch {
                    val v = try {
                        attempt()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, not treated as elimination, so losers
                        // cancelled below stop at once and never touch the counter.
                        throw e
                    } catch (e: Exception) {
                        null // bu aday elendi; CancellationException HARİÇ diğer hatalar böyle yakalanır
                    }
                    // A success arriving after the winner is set cannot be returned, so it goes to
                    // onDiscard.
                    if (v != null) {
                        // ilk başarı kazanır; sonradan gelen başarı kimseye dönmez → geri bildir.
                        if (!winner.complete(Winner(i, v))) onDiscard(v)
                    } else if (pending.decrementAndGet() == 0) {
                        // The last elimination completes with null, so the await below does not
                        // hang forever.
                        winner.complete(null) // hiçbir aday dönemedi — bekletme
                    }
                }
            }
            val result = winner.await()
            // Cancels the losers; coroutineScope still waits for them to finish before returning
            // the result.
            jobs.forEach { it.cancel() }
            result
        }
    }
}
