/*
 * Holds one ASCII-armoured PGP public key block and turns it into a Bouncy Castle key object.
 * UpdateFile uses that key to check the signature of each downloaded file. publicKey parses the
 * block again on every call, and nothing is cached between calls.
 */
package au.com.priraria.updater;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

public class PublicKey {

    /**
     * Armoured block that the decoder stream unwraps; the BEGIN and END lines and the checksum
     * line must stay intact, or parsing fails with an exception.
     */
    static final String PUB_KEY = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n" + "\n" +
            "mQENBFiucAABCACY6fir7wf0oHcMY+lhl6N3TpdBnXeDzZpw7EkVI5i2HxaMaYd3\n" +
            "Gy3Mjh2/t0kgnuT5kkgAhzGS4SCK5DSfetuHBoqm4Xj3OdZZZN+h3MsSSxtKjbOT\n" +
            "jFtMDXlpq6wz7rNFw7R3J9q1ZOVFwFkgL0SqP0xemcOdi5bKWGEglQIhQxMf14lF\n" +
            "BQ+VO3FOUjDwqKAazbztN7xd799laB7NV2Mc/07A32seb/iKS3/J29ZL5LSDIIZV\n" +
            "RJkx1TOlrbrHh9OSnFb0dlX8IIcnO/th/1SBPlagFLo8uuVjBaoFrQqpoTs08qzr\n" +
            "Hso4EIY0JbVm00Dn9xtLYFx8RSevueP+WF3zABEBAAG0OVBybyBNZWRpY3VzIChS\n" +
            "UE0gc2lnbmluZyBrZXkpIDxzdXBwb3J0QHByb21lZGljdXMuY29tLmF1PokBOAQT\n" +
            "AQIAIgUCWK5wAAIbAwYLCQgHAwIGFQgCCQoLBBYCAwECHgECF4AACgkQAO2kvLFE\n" +
            "bjDBWQf/d6oaPr03zX5M2j5YYB8IIxhkvZxXTr+mQz8OiRmOrgERG8uTkf5fFC3Y\n" +
            "Z/vlq/38JKrLlPQ8sKWoixu9SZPDu68mFYZXN4juLwAugvte7GWv0o3TGR+m1MbK\n" +
            "FiO8V37G15ruHZAzFlaszMeNKTKxLgRiQVLKOOsS0PbiNDgNtCOwudRnMtHdj0Ej\n" +
            "Mdfar53eh8bW2wjl9lEyzG11FdZNwLsUNe1VcZBTiG9RU0jlD4wA4ocrJRPzMsJ6\n" +
            "V0Yakq+ZcxQG8eAXidm+7GYCQ0BtB+eZfHvb+KcfVthw2VhVAvvKqlA0PjE2jyOz\n" +
            "8eFaNE00Cx0PcguzjZofNybU/ahvRLkBDQRYrnAAAQgAxXb84WuEcyhp+rICXsk6\n" +
            "8dADmN9MIppwl7q0hEGsVhx0CbrkWfbKzaoXVUGx7C0soLc+dG5TaLm9zbqVJDCr\n" +
            "QZK5fVEVsf8sPSDZIGsfD1bUs45+nBWvauelllyRAxSPlPp+wPsD4oHtg8ulhI00\n" +
            "n0k89qp4XoDOAo3OgED3lBO5RVa8U1xPo/mWlbMrJAHRnoLYtx6/c6ZQ02NkeC6+\n" +
            "kOSIQvTbye+HCsV+8ggu7qA7ppI677qgOKjpDsVFoPGpg6cgnysg5f7WzShb3G8y\n" +
            "eSmJ0tMbNjPR6Q/hTxGy3OY/u2ipE5DsrufH6zO2dmpR7qiGPXQsM/yXuWCzyOaH\n" +
            "BwARAQABiQEfBBgBAgAJBQJYrnAAAhsMAAoJEADtpLyxRG4wREoIAJjLauG/3AZs\n" +
            "mrwDzVsmnyCZSPhrqvQmHdKDY5YdnwPFKMJwRIlwFI+vQ96ZgprUFEZeY27VUa4x\n" +
            "kdcHLTPS8VKml3e4P1OGxGTG5CS2+DuBKGF+FXcn55pizhhWo+k5VYTgDHZZhcxO\n" +
            "xO8ITUEdgMMBiLwsfcuXy+ynfiBjJVJ0Lab2T1J6WTnKSG7ci4qqELFNutdz5Gv5\n" +
            "/kdCG6oIIjam1FVZZaUXYwgz+u8ZJZJUs5ALqcx2xMVu+Dxjmm43ybWNpqpcRnha\n" +
            "JzZhMBPBBJeVhl7G/OLMg0MMzQoRzUhY5taMiotQwD8Ap6nGSRoyPU6ChgpXKdsR\n" +
            "hiZ4yIms9As=\n" + "=o0Mk\n" + "-----END PGP PUBLIC KEY BLOCK-----";


    /**
     * Returns the key from the one ring in the block. If the block holds zero rings or more than
     * one, it throws RuntimeException. Malformed data makes the parse throw IOException or
     * PGPException.
     */
    public static PGPPublicKey publicKey()
            throws IOException, PGPException, RuntimeException
    {

        // getBytes uses the platform charset; the armour is pure ASCII, so any ASCII-compatible
        // default gives the same bytes.
        ByteArrayInputStream stringStream = new ByteArrayInputStream(PUB_KEY.getBytes());

        PGPPublicKeyRingCollection pgpPub;

        // getDecoderStream detects the armour and yields the decoded binary packets that the
        // collection parses into rings.
        pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(stringStream));

        if (pgpPub.size() ==  1){
            PGPPublicKeyRing ring = (PGPPublicKeyRing) pgpPub.getKeyRings().next();
            // With no argument, getPublicKey returns the ring's master key rather than a subkey.
            return ring.getPublicKey();
        }
        else {
            throw (new RuntimeException("Unable to extact encryption key."));
        }

    }
}
