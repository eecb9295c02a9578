/*
 * Holds one BouncyCastle provider, created on first access and never registered globally, plus an
 * X.509 certificate factory bound to that provider instance.
 */
package tech.galrotix.routex.settlement.internal

import java.security.cert.CertificateFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Shared BouncyCastle provider instance and an X.509 certificate factory
 * backed by it. The provider is not registered globally.
 */
internal object BouncyCastleProviderHolder {
    val provider: BouncyCastleProvider = BouncyCastleProvider()
    val certificateFactory: CertificateFactory =
        CertificateFactory.getInstance("X.509", provider)
}
