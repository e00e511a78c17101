/*
 * Loads an X.509 certificate from the app's assets to get an RSA public key, then uses that key
 * either to check a SHA1withRSA signature over a file in the app's external files directory or to
 * encrypt a string and return it Base64-encoded. getBytes reads a whole stream into memory and is
 * shared by the certificate load and the signature read. Both public operations swallow
 * exceptions: verification then reports false and encryption reports null.
 */
package jp.co.welrenix.girlsmons;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class RSA extends Cocos2dxActivity
{
    /**
     * Reads one byte at a time until end of stream; on an IOException the bytes gathered so far
     * are returned, so a read failure yields a shorter array rather than an exception. The input
     * stream is left open for the caller to close.
     */
    private static byte[] getBytes(InputStream in)
    {    
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new BufferedOutputStream(bytes);

        try
        {
            int d;

            while ((d = in.read()) != -1)
            {
                out.write(d);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();        
        }
        finally
        {
            // Flushing and closing pushes the buffered bytes into the array stream, which must
            // happen before toByteArray on the return line.
            if (out != null)
            {
	            try
	            {
	            	out.flush();
	            	out.close();
	            }
	            catch (IOException e)
	            {
	            	e.printStackTrace();
	            }
            }
        }

        return bytes.toByteArray();
    }

    /**
     * derFilename is an asset path whose content must be a certificate that CertificateFactory can
     * parse, not a bare key; a missing asset or bad certificate throws to the caller.
     */
    public static PublicKey getPublicKey(String derFilename) throws Exception {
    	Context c = Cocos2dxActivity.getContext();
		InputStream fileBuffer = c.getResources().getAssets().open(derFilename);
        byte[] keyBytes = getBytes(fileBuffer);
        fileBuffer.close();
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(keyBytes));
        
        return cert.getPublicKey();
    }
    /**
     * filename and signatureFilename are resolved under the external files directory, while the
     * certificate comes from assets; ret stays false if any step throws.
     */
    public static boolean verifySignature(String filename, String signatureFilename, String derFilename)
    {
        boolean ret = false;

        try
        {
        	    	
            PublicKey publicKey = getPublicKey(derFilename);

            Signature sign = Signature.getInstance("SHA1withRSA");
            sign.initVerify(publicKey);

            
            InputStream dataBuffer = new DataInputStream(new FileInputStream(AppActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator +filename));
            byte[] buffer = new byte[1024];
            int bufferSize = 0;

            // Feeds the data file to the verifier in chunks of up to 1024 bytes until read returns
            // -1.
            while ((bufferSize = dataBuffer.read(buffer)) >= 0)
            {

            	sign.update(buffer, 0, bufferSize);
            }

            dataBuffer.close();
            //ダウンロードしたシグネチャファイルのチェック

            InputStream sigBuffer = new DataInputStream(new FileInputStream(AppActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator +signatureFilename));

            // The signature file is read whole as raw signature bytes, with no Base64 decoding.
            byte[] sigBytes = getBytes(sigBuffer);
            ret = sign.verify(sigBytes);

            sigBuffer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * With PKCS#1 v1.5 padding the input may be at most the key size in bytes minus 11, e.g. 245
     * bytes for a 2048-bit key; longer input throws inside doFinal and the method returns null.
     */
    public static String encryptWithPublickey(String plainText, String derFilename)
    {
        byte[] cipherText = null;
                
        try
        {
        	PublicKey publicKey = getPublicKey(derFilename);
            
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset to turn the text into bytes.
            cipherText = cipher.doFinal(plainText.getBytes());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // Base64.DEFAULT wraps the output with line breaks, so the returned string contains
        // newlines.
        return new String(Base64.encode(cipherText, Base64.DEFAULT));
    }
}
