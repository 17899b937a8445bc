package com.assaabloy.seos.access.internal.securechannel

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm
import com.assaabloy.seos.access.crypto.HashAlgorithm
import com.assaabloy.seos.access.crypto.SymmetricKeyBc
import com.assaabloy.seos.access.crypto.SymmetricKeyPair
import com.assaabloy.seos.access.util.SeosException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SecureChannelTest {

    private fun keys(seed: Int) = SymmetricKeyPair(
        SymmetricKeyBc(EncryptionAlgorithm.AES, ByteArray(16) { (it + seed).toByte() }),
        SymmetricKeyBc(EncryptionAlgorithm.AES, ByteArray(16) { (it * 3 + seed).toByte() }),
        EncryptionAlgorithm.AES)

    private fun encodeAll(list: TagList) = list.tags.flatMap { it.encode().toList() }.toByteArray()

    @Test
    fun mutualAuthenticationGivesBothSidesOneSecureChannel() {
        val keys = keys(1)
        val rndIfd = CryptogramHelper.fixedOrRandom8(false)
        val rndIcc = CryptogramHelper.fixedOrRandom8(false)
        val kIfd = CryptogramHelper.fixedOrRandom16(false)
        val kIcc = CryptogramHelper.fixedOrRandom16(false)

        // reader -> card, card -> reader: each side checks the other's randoms and takes its key half
        val toCard = CryptogramHelper.buildCryptogram(keys, rndIfd, rndIcc, kIfd).toBytes()
        val cardSees = CryptogramHelper.verifyCryptogram(toCard, keys, rndIfd, rndIcc)
        assertArrayEquals(kIfd, cardSees.copyOfRange(16, 32))
        val toReader = CryptogramHelper.buildCryptogram(keys, rndIcc, rndIfd, kIcc).toBytes()
        val readerSees = CryptogramHelper.verifyCryptogram(toReader, keys, rndIcc, rndIfd)
        assertArrayEquals(kIcc, readerSees.copyOfRange(16, 32))

        val randoms = AuthRandoms(rndIfd, rndIcc, kIfd, readerSees.copyOfRange(16, 32))
        val reader = SecureMessagingSession.create(EncryptionAlgorithm.AES, HashAlgorithm.SHA_256, randoms)
        val card = SecureMessagingSession.create(EncryptionAlgorithm.AES, HashAlgorithm.SHA_256,
            AuthRandoms(rndIfd, rndIcc, cardSees.copyOfRange(16, 32), kIcc))

        val command = ApduCommand.parseHexString("0CCB3FFF")
        val plain = byteArrayOf(0x5C, 0x02, 0xDF.toByte(), 0x47)
        val wrapped = TagList.fromBytes(encodeAll(reader.wrapCommand(command, plain)))
        val unwrapped = card.decrypt(wrapped.findTag(TagList.TagType.CRYPTOGRAM).value)
        assertArrayEquals(plain, unwrapped)
        val cardMac = card.wrapCommand(command, unwrapped).findTag(TagList.TagType.MAC).value
        assertArrayEquals(cardMac, wrapped.findTag(TagList.TagType.MAC).value)
    }

    @Test
    fun cryptogramsUnderOtherKeysOrRandomsAreRejected() {
        val rnd = ByteArray(8) { 1 }
        val cryptogram = CryptogramHelper.buildCryptogram(keys(1), rnd, ByteArray(8), ByteArray(16)).toBytes()
        assertThrows(SeosException::class.java) { CryptogramHelper.verifyCryptogram(cryptogram, keys(2), rnd, ByteArray(8)) }
        assertThrows(SeosException::class.java) { CryptogramHelper.verifyCryptogram(cryptogram, keys(1), ByteArray(8), ByteArray(8)) }
    }
}
