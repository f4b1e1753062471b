package com.priraria.secure.encryption;

import com.priraria.secure.settings.SecureInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;

/*****************************************************************************
 * This class generates the encryption keys for each user. 
 * It tries to verify that the keys that are found at the given paths 
 * contain the correct identity. 
 * If they dont it generates new keys or if some of the files are missing 
 * it generates new keys
 * 
 *****************************************************************************/

public class BouncyCastleKeyGen {

	/**
	 * True once the keys at the paths match the identity, or once a freshly generated pair passes
	 * verifyKey.
	 */
	private boolean generated = false;
	/**
	 * Counts attempts across all calls to generateKeyPair and is never reset.
	 */
	private int tryCount = 0;
	private BouncyCastleCrypt encryptDecrypt;
	private String fullUsername;
	private String privKeyPath;
	private String pubKeyPath;
	//public variable used to determine if a key is newly generated
	public boolean newKeyGenerated = false;
	/*
	 * Checks to see if the private and public keys contain the full username. 
	 * If they do then either the use already has an encryption key or a new one
	 * was created.
	 */
	private void checkGenerated() 
	{		
		try
		{
			String privKeyString = FileUtils.readFileToString(new File(privKeyPath));
			String pubKeyString = FileUtils.readFileToString(new File(pubKeyPath));
			PGPPublicKey pubKey = BouncyCastleCrypt.parsePGPPublicKey(pubKeyString);
			PGPSecretKey privKey = BouncyCastleCrypt.parsePGPSecretKey(privKeyString);
			// Only the first user ID of each key is compared.
			Iterator<String> pubDirectoryNames = pubKey.getUserIDs();
			Iterator<String> privDirectoryNames = privKey.getUserIDs();
			
			//checks that the full username appears in both private and public keys
			if ((pubDirectoryNames.next().equals(this.fullUsername)) 
																&&
				(privDirectoryNames.next().equals(this.fullUsername))
			   )
			{
				generated = true;
			}
			else
			{
				generated = false;
			}
		}
		catch(Exception ex)
		{
			// Missing files, unparsable keys and keys without user IDs all count as not generated.
			generated = false;
		}
	}
	
	
	/**
	 * Generates The Public And Private Encryption Keys
	 * 
	 * @throws IOException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchProviderException 
	 * @throws SignatureException 
	 * @throws PGPException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void generateKeyPair() 
		throws IOException, InvalidKeyException, NoSuchProviderException, 
		       SignatureException, PGPException, NoSuchAlgorithmException {
		
		// The loop is skipped entirely when the constructor found keys that verified.
		while((generated != true) & (tryCount < 5))
		{
			Security.addProvider(new BouncyCastleProvider());
	        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
               	"RSA", "BC");
	 
	        kpg.initialize(2048, new SecureRandom());
	 
	        KeyPair kp = kpg.generateKeyPair();
	 
	        // Both files are truncated here, so any previous keys at these paths are lost.
	        new java.io.File(this.privKeyPath).getAbsoluteFile().getParentFile().mkdirs();
	        new java.io.File(this.pubKeyPath).getAbsoluteFile().getParentFile().mkdirs();
	        OutputStream privOut = 
	        	new FileOutputStream(this.privKeyPath);
	        OutputStream pubOut = 
	        	new FileOutputStream(this.pubKeyPath);
	
	        privOut = new ArmoredOutputStream(privOut);
	 
	        // The user ID fullUsername is what checkGenerated compares. The secret key is
	        // protected with AES-256 under the passphrase that BouncyCastleCrypt.decrypt uses.
	        PGPSecretKey 	privKey = new PGPSecretKey(
                PGPSignature.DEFAULT_CERTIFICATION,
                PGPPublicKey.RSA_GENERAL, kp.getPublic(), 
                kp.getPrivate(), new Date(), this.fullUsername,
                PGPEncryptedData.AES_256, "<key-passphrase>".toCharArray(), null, 
                null,  new SecureRandom(), "BC");
	        //encode the private key
	        privKey.encode(privOut);
	        privOut.close();
	 
	        //get the public key from the above newly created private key
            PGPPublicKey pubKey = privKey.getPublicKey();
            //used to get date and keyID so we can have the key details in the text file
            String stKeyIdFromPub   = new String("00000000"); //8 character keyId taken from the fingerprint
            SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance();
            sdf.applyPattern("dd/MM/yyyy");
            
            ByteArrayInputStream bais = new ByteArrayInputStream(pubKey.getFingerprint());
            String stByteTmp = "";
            
			int tmpInt;
			while ((tmpInt = bais.read()) != -1)
			{
				// pad front with 0
				stByteTmp = Integer.toHexString(tmpInt).toUpperCase();
				// Pads single-digit values, e.g. 10 becomes "A" and then "0A".
				while (stByteTmp.length() < 2)
				{
					stByteTmp = "0" + stByteTmp;
				}
				stKeyIdFromPub += stByteTmp;
			}
			stKeyIdFromPub = stKeyIdFromPub.substring( stKeyIdFromPub.length() - 8 );//only the last 8 hex characters are the key id
			
			//create string to put on instruction to public key file
            String pubKeyInfo = new String("Type Bits/KeyID    Date       User ID\n"+
					                       "pub  " + pubKey.getBitStrength() + "/" + stKeyIdFromPub + " " + 
					                       sdf.format(new Date()) + " " + this.fullUsername + "\n\n");

            pubOut.write( pubKeyInfo.getBytes() );

            pubOut = new ArmoredOutputStream(pubOut);
            //encode the public key
            pubKey.encode(pubOut);
            pubOut.close();
            pubOut = null;
            privOut = null;
            System.gc();
           
            //generate a new key if we can't seem to verify it works
            if(verifyKey())
            	{generated = true;newKeyGenerated =true;}
            
	        // Each attempt is counted, whether or not verification passed.
	        tryCount++;
		}
		
				
		//if we cant generate a set of keys with good encryption, fail
		if (!generated)
		{
			System.err.println("Failed to generate encryption Key");
			throw new RuntimeException("Failed to generate encryption Key");
		}
	}
  
	
	/**
	 * This function attemps to encrypt and decrypt to ensure integrity of the keys
	 * @return true if the decrypted text matches the original
	 */
	private boolean verifyKey()
	{
		try
		{
			//create an encrypter/decrypter with the new keys 
			encryptDecrypt = new BouncyCastleCrypt(this.privKeyPath, this.pubKeyPath);
			String testMessage = "Hello World" +
								 " Neque porro quisquam est qui dolorem ipsum quia dolor sit amet, " +
								 "consectetur, adipisci velit..."; //must test a large piece of text
			//encypt the message
			String encryptedText = encryptDecrypt.encrypt(encryptDecrypt.pubKey, testMessage);
			//decrypt the encrypted message
			String decryptedText = encryptDecrypt.decrypt(encryptedText);
			//if the decrypted text is not the same as the original then its a failed key
			if(!decryptedText.equals(testMessage)) 
				{ return false; }
			else
				{ return true; }
		}
		catch(Exception ex)
		{ return false; }
	}
	
	
	public BouncyCastleKeyGen(String secretKeyPath, String publicKeyPath, String username) 
	{
		this.pubKeyPath = publicKeyPath;
		this.privKeyPath = secretKeyPath;
		// The identity has the form username@DOMAIN, e.g. "test2008@" followed by
		// SecureInfo.DOMAIN.
		this.fullUsername = username + "@" + SecureInfo.DOMAIN;
		checkGenerated();
		// Keys that match the identity but fail a round trip are treated as absent.
		if(!verifyKey())
		{ 
			generated = false;
		}
	}
	
	public boolean isGenerated() {
		return this.generated;
	}
	
	public static void main(String[] args) throws Exception {
		/*
		 * The following is just for testing purposes*/
		BouncyCastleKeyGen keygen = new BouncyCastleKeyGen("pgp/secret.asc", "pgp/public.asc", 
															"test2008");
		keygen.generateKeyPair();

	}
}
