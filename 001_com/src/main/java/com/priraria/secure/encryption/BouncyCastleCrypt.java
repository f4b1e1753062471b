/*
 * Encrypts strings into ASCII-armoured OpenPGP messages for a given public key and decrypts such
 * messages with the secret key ring held in the object. The two-argument constructor registers the
 * Bouncy Castle provider and reads both armoured key files into pubKey and privKey. encrypt
 * filters the text through charFixer, wraps it in a literal packet inside an uncompressed
 * compressed-data packet, then hands the bytes to encryptData for AES-256 encryption and
 * armouring. decrypt reverses those layers and parses privKey on every call. The static parse
 * helpers accept input holding exactly one key ring.
 */
package com.priraria.secure.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/***************************************************************************
 * This class performs all the encryption and decryption using bouncycastle
 * 
 **************************************************************************/
public class BouncyCastleCrypt {
	/**
	 * Armoured public key text as read from disk; extractAsciiKey returns it unchanged.
	 */
	public String pubKey;
	/**
	 * Armoured secret key ring text, parsed again on each decrypt call.
	 */
	public String privKey;

	/**
	 * load a public key from an armoured key string
	 *
	 * @param publicKeyValue
	 * @throws IOException 
	 * @throws PGPException 
	 */
	
	public static PGPPublicKey parsePGPPublicKey(String publicKeyValue) throws IOException, PGPException
	{
        //open ringstream
		ByteArrayInputStream stringStream = new ByteArrayInputStream(publicKeyValue.getBytes());
		//create public key ring
		PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(stringStream));
        PGPPublicKeyRing ring = null;
		
		//exactly one key ring is expected
		if(pgpPub.size() != 1)
		{
			// Input with zero rings or with more than one ring both end here, as an unchecked
			// exception.
			throw new RuntimeException("Unable to extact encryption key.");
		}
		
		ring = (PGPPublicKeyRing)pgpPub.getKeyRings().next();
		// getPublicKey without an id returns the ring's master key.
		return ring.getPublicKey();
	}
	
	public static PGPSecretKey parsePGPSecretKey(String privateKeyValue) throws IOException, PGPException
	{
        //open ringstream
		ByteArrayInputStream stringStream = new ByteArrayInputStream(privateKeyValue.getBytes());
		//create secret key ring
		PGPSecretKeyRingCollection pgpPriv = new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(stringStream));
        PGPSecretKeyRing ring = null;
		
		//exactly one key ring is expected
		if(pgpPriv.size() != 1)
		{
			throw new RuntimeException("Unable to extact encryption key.");
		}
		
		ring = (PGPSecretKeyRing)pgpPriv.getKeyRings().next();
		// getSecretKey without an id returns the ring's master secret key.
		return ring.getSecretKey();
	}
	
	
	/**
	 * Returns null when no key in the collection has this id, which lets decrypt move on to the
	 * next recipient. A wrong passphrase surfaces instead as a PGPException from
	 * extractPrivateKey.
	 */
	@SuppressWarnings("unchecked")
	public static PGPPrivateKey findPrivKey(
			PGPSecretKeyRingCollection pgpSec, 
			long 	keyID, 
			char[] 	pass
			) 
	throws PGPException, NoSuchProviderException 
	{
		PGPSecretKey 	pgpSecKey = pgpSec.getSecretKey(keyID);
	    
		if (pgpSecKey == null) {
			return null;
		}
	    
		return pgpSecKey.extractPrivateKey(pass, "BC");
	}
	
	//replaces the system dependent line separator with \r\n
	private String formatEndOfLines(ByteArrayOutputStream bOut)
	{
		// Decodes the bytes with the platform default charset.
		String armouredText = new String(bOut.toByteArray());
		// On a system whose separator is "\n", "a\nb" becomes "a\r\nb". Where the separator is
		// already "\r\n", the text is unchanged.
		armouredText = armouredText.replace(System.getProperty("line.separator"), "\r\n");
		return armouredText;
	}
	
	/**
	 * Expects tempOut to hold the complete, closed compressed packet and armouredOut to wrap bOut.
	 */
	private String encryptData(String publicKey, ByteArrayOutputStream bOut, ArmoredOutputStream armouredOut, 
							   ByteArrayOutputStream tempOut) 
		throws NoSuchProviderException, PGPException, IOException
	{
		// The true flag adds an integrity packet, which decrypt later checks through
		// isIntegrityProtected and verify.
		PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(
                PGPEncryptedData.AES_256, new SecureRandom(), true, "BC");
        //add the public key
		encDataGen.addMethod(parsePGPPublicKey(publicKey));
		byte[] bytes = tempOut.toByteArray();
		// Opening with a known length writes a definite-length packet, so the payload must be
		// fully buffered beforehand.
		OutputStream encryptedOut = encDataGen.open(
                armouredOut, 
                bytes.length);
        encryptedOut.write(bytes);
        encryptedOut.close();
        // Closing the armour writes its checksum and END line; it must follow closing
        // encryptedOut, and bOut is read only afterwards.
        armouredOut.close();
        return formatEndOfLines(bOut);
	}
	

	//get local public and private keys
	public BouncyCastleCrypt(String privKeyPath, String pubKeyPath) throws IOException {
		
		// A second registration of the same provider name leaves the installed provider unchanged.
		Security.addProvider(new BouncyCastleProvider());
		pubKey = 	FileUtils.readFileToString(new File(pubKeyPath));
		privKey = 	FileUtils.readFileToString(new File(privKeyPath));
		
	}
	
	/**
	 * decrypt a string with a private key
	 *
	 * @param encryptedText
	 * @return the decrypted text, or an empty string on failure
	 * @throws IOException 
	 * @throws PGPException 
	 * @throws NoSuchProviderException 
	 */
	public String decrypt(String encryptedText) throws IOException, NoSuchProviderException, PGPException
	{
		// Stays empty when the message holds no literal data, when verification fails, or when a
		// PGPException is caught.
		String decryptedData = "";
	    InputStream decryptIn = new ByteArrayInputStream(encryptedText.getBytes());
		decryptIn = PGPUtil.getDecoderStream(decryptIn);
		
		try {
				PGPObjectFactory		pgpF = new PGPObjectFactory(decryptIn);
				PGPEncryptedDataList 	enc;
	            
				// If the stream opens with some other packet, the next object is taken as the
				// encrypted data list; any other layout fails with a ClassCastException.
				Object					o = pgpF.nextObject();
				if (o instanceof PGPEncryptedDataList) {
					enc = (PGPEncryptedDataList)o;
				} else {
					enc = (PGPEncryptedDataList)pgpF.nextObject();
				}
				
				//
				// find the secret key
				//
	            Iterator						it = enc.getEncryptedDataObjects();  
				// The secret ring is rebuilt from the stored string on each call.
				InputStream						prvKeyIn = new ByteArrayInputStream(privKey.getBytes());
				PGPPrivateKey					sKey = null;
				PGPPublicKeyEncryptedData		pbe = null;
	            PGPSecretKeyRingCollection		pgpSec = new PGPSecretKeyRingCollection(
	                                                PGPUtil.getDecoderStream(prvKeyIn));
	 
	            // The loop stops at the first recipient packet whose key id is found in the secret
	            // ring, so pbe is left pointing at that matching packet.
	            while (sKey == null && it.hasNext()) {
	                pbe = (PGPPublicKeyEncryptedData)it.next();
	                sKey = BouncyCastleCrypt.findPrivKey(pgpSec, pbe.getKeyID(), "<key-passphrase>".toCharArray());
	            }
	 
	            if (sKey == null) {
	                throw new IllegalArgumentException("secret key not found");
	            }
	 
	            InputStream clear = pbe.getDataStream(sKey, "BC");
	            //
	            //process the messages from within the encrypted packet
	            //
	            PGPObjectFactory 	plainFact = new PGPObjectFactory(clear);
	            Object				message = plainFact.nextObject();
	            
	            //check to see if data compressed
	            if (message instanceof PGPCompressedData) {
	                // A single compressed layer is unwrapped; messages from encrypt always carry
	                // one, even though their algorithm is UNCOMPRESSED.
	                PGPCompressedData 	cData = (PGPCompressedData)message;
	                PGPObjectFactory 	pgpFact = new PGPObjectFactory(cData.getDataStream());
	                
	                message = pgpFact.nextObject();
	            }
	 
	            if (message instanceof PGPLiteralData) {
	                PGPLiteralData 	ldata = (PGPLiteralData)message;
	 		        InputStream 	unencryptedData = ldata.getInputStream();
	 		        	
	                // The whole stream must be read before verify, because the integrity packet
	                // sits at the end of the data.
	                decryptedData = IOUtils.toString( unencryptedData );
	                // A message that carries an integrity packet is returned only when it verifies.
	                if (pbe.isIntegrityProtected() && !pbe.verify()) {
	                    decryptedData = "";
	                }
	            }
	        }  catch (PGPException e) {
	            // Only PGPException is caught here; it is logged and the empty string is returned.
	            System.err.println(e);
	            if (e.getUnderlyingException() != null) {
	                e.getUnderlyingException().printStackTrace();
	            }
	        }

	        return decryptedData;
	}
	 
	/**
	 * encrypt a String with a public key
	 *
	 * @param stPubKey
	 * @param data
	 * @return the armoured encrypted text, or an empty string on failure
	 * @throws NoSuchProviderException 
	 * @throws PGPException 
	 * @throws IOException 
	 */
	public String encrypt(String stPubKey, String data) 
		throws NoSuchProviderException, PGPException, IOException {
		
		// Registers the provider here too, since the no-argument constructor does not.
		Security.addProvider(new BouncyCastleProvider());
		String encryptedData = "";
		
		// Gives the finally block a non-null file to delete even when createTempFile throws.
		File tmpEncryptedFile = new File("");

		//filters unwanted characters from the text to encrypt
		data = charFixer.filterText(data);
				
		try
		{
			//temp file whose name is used as the literal data file name
			tmpEncryptedFile = File.createTempFile("pgp", ".pgp");
			
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ArmoredOutputStream armouredOut = new ArmoredOutputStream(bOut);
			ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			// UNCOMPRESSED keeps the compressed-data wrapper that decrypt unwraps, but stores the
			// bytes as is.
			PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(
                    PGPCompressedData.UNCOMPRESSED);
            OutputStream compressedOut = comData.open(tempOut);

            PGPLiteralDataGenerator literalDataGen = new PGPLiteralDataGenerator(true);
            // Opens a text-mode literal packet named after the temp file. The declared length is
            // the character count; filterText leaves only ASCII characters, so for example "abc"
            // declares 3 and writes 3 bytes under an ASCII-compatible charset.
            OutputStream            literalOut = literalDataGen.open(
                compressedOut, 
                't', 
                tmpEncryptedFile.getName(), 
                data.length(), 
                new Date() );
            
            IOUtils.write(data, literalOut);
            //close streams for compression
            literalOut.close();
            compressedOut.close();
            
			encryptedData = encryptData(stPubKey, bOut, armouredOut, tempOut);
	        
		}
		catch(Exception e)
		{
			// Any failure yields the empty string, and the finally block still removes the temp
			// file.
			return encryptedData;
		}
		finally
		{
			tmpEncryptedFile.delete();
		}
		
		return encryptedData;
	}


	/**
	 * Returns null on an instance built with the no-argument constructor.
	 */
	public String extractAsciiKey() {
		return pubKey;
	}


	/**
	 * Leaves both keys null, so only encrypt with an explicit key string is usable; decrypt needs
	 * privKey, which only the other constructor sets.
	 */
	public BouncyCastleCrypt() {
	}


}
