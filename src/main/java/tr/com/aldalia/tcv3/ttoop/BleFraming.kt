package tr.com.aldalia.tcv3.ttoop

/**
 * BLE ATT payload sınırına göre TTOOP çerçevesini parçalama.
 * ATT payload ≈ (MTU − 3); varsayılan MTU 23 ⇒ payload 20. Sınırın üstüyse `chunk` ile
 * ardışık yazımlara bölünür; karşı taraf baytları biriktirip `TtoopDecoder` ile
 * yeniden birleştirir.
 *
 * ⚠️ ÜÇ FARKLI "paket" eşiği (TERİMİ KARIŞTIRMA): (1) BLE-ATT-sınırı (MTU − 3,
 * varsayılan 20 bayt); (2) MCU tarafı PAKET TAMAMLAMA 50 ms (`MCU_PACKET_TIMEOUT_MS`);
 * (3) bir kare içindeki baytlar arası duraklama <5 ms (`MCU_INTER_BYTE_TIMEOUT_MS`).
 */
object BleFraming {
    /** Olabilecek en kötü ATT payload (MTU 23). */
    const val DEFAULT_ATT_PAYLOAD = 20

    /** MCU paket tamamlama süresi; bayt arası boşluk bunu geçerse yeni paket. */
    const val MCU_PACKET_TIMEOUT_MS = 50

    /**
     * Bir TTOOP karesi içindeki baytlar arası duraklama üst sınırı.
     * 50 ms paket tamamlama eşiğiyle (yukarıdaki) AYNI eşik DEĞİL; ikisi ayrı zamanlayıcıdır.
     */
    const val MCU_INTER_BYTE_TIMEOUT_MS = 5

    /**
     * [data]'yı ATT payload'ına sığacak parçalara böler, sırayı korur. [mtuPayload] ≤ 0 ⇒
     * hata. Boş girdi ⇒ boş liste. Tek parçaya sığıyorsa tek elemanlı liste döner.
     */
    fun chunk(data: ByteArray, mtuPayload: Int = DEFAULT_ATT_PAYLOAD): List<ByteArray> {
        // A zero or negative payload size could never make progress, so it is rejected with
        // IllegalArgumentException before any splitting.
        require(mtuPayload > 0) { "mtuPayload > 0 olmalı" }
        // Empty input yields no chunks at all, so the caller sends nothing rather than one empty
        // write.
        if (data.isEmpty()) return emptyList()
        // Order is kept and only the last chunk may be shorter: 45 bytes with payload 20 give
        // chunks of 20, 20 and 5 bytes.
        return data.asIterable().chunked(mtuPayload) { it.toByteArray() }
    }

    /** Çerçeve kodlandıktan sonra tek ATT yazımına sığıyor mu? (parçalamadan önce kontrol). */
    fun fitsInSingleWrite(frame: TtoopFrame, mtuPayload: Int = DEFAULT_ATT_PAYLOAD): Boolean =
        TtoopEncoder.frameSize(frame) <= mtuPayload

    /**
     * Tüketici-tarafı BİRLEŞTİRME yardımcısı: gelen her parçayı besler, çerçeveler tamamlandıkça
     * sonucu döndürür. Parçalar kare sınırlarını bölebilir → durum saklanır (state-machine).
     */
    class Reassembler(private val decoder: TtoopDecoder = TtoopDecoder()) {
        /** Gelen bir parçayı işler; o an tamamlananların (kareler + hatalar) listesi. */
        fun onNotification(chunk: ByteArray): List<TtoopDecodeResult> = decoder.feedAll(chunk)

        /** Yeniden başlat: yarım kareyi at. */
        fun reset() {
            // Drops whatever half-received frame the decoder holds, so the next chunk is read as
            // the start of a new frame.
            decoder.reset()
        }
    }
}
