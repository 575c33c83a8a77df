package com.cymelia.elf.oauth;

import com.google.inject.Singleton;
import com.cymelia.docushare.shadow.servlet.TokenStringGenerator;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Each character of the millisecond timestamp picks one tenth of randomBase; with 67 characters a
 * unit is 6, so digit 3 draws from indexes 18 to 23 and the last 7 characters are used only in the
 * random tail.
 */
@Singleton
public class OAuthRdmGenerator implements TokenStringGenerator{
	private final String randomBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-+.~";
	private SecureRandom random;
	
	/**
	 * this is the default token generator
	 * the current time in milliseconds is encoded in the leading characters of the string
	 * @return
	 * 		a random string
	 */
	public String generateToken(int length) {
		int bound = randomBase.length();
		StringBuilder sb = new StringBuilder();
		String timeMills = String.valueOf(System.currentTimeMillis());
		// Integer division: 67/10 gives 6, so x*unit + nextInt(unit) stays at most 59 for any
		// digit 0-9.
		int unit = bound/10;
		for (int i=0;i<timeMills.length(); i++){
			int x = Integer.parseInt(String.valueOf(timeMills.charAt(i)));
			sb.append(randomBase.charAt(x*unit + this.getGenerator().nextInt(unit)));
		}
		// When length is at most the timestamp's digit count (13 today), this loop does not run
		// and the result is longer than length.
		for (int i=0;i<length -timeMills.length(); i++){
			sb.append(randomBase.charAt(this.getGenerator().nextInt(bound)));
		}
		return sb.toString();
	}

	protected long generateRdmLong(){
		return System.currentTimeMillis() + this.getGenerator().nextInt();
	}
	
	protected String generateRdmBase64Str(int length){
		String plainStr = this.generateToken(length);
		// getBytes uses the platform charset; padding is stripped, so the result cannot be decoded
		// without re-padding.
		return Base64.getEncoder().encodeToString(plainStr.getBytes()).replace("=", "");
	}
	
	protected String generateOAuthToken(int length, String userHandle, String clientHandle){
		// The 2 accounts for the two "0" separators appended after each handle.
		int rdmLength = length -userHandle.length() - clientHandle.length() -2;
		if (rdmLength >0){
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<userHandle.length(); i++){
				// Each handle character is shifted up by 17, so a digit '0'-'9' becomes 'A'-'J'
				// and never collides with the "0" separators.
				sb.append((char)(userHandle.charAt(i)+17));
			}
			sb.append("0");
			for (int i=0;i<clientHandle.length(); i++){
				sb.append((char)(clientHandle.charAt(i)+17));
			}
			sb.append("0");
			sb.append(this.generateToken(rdmLength));
			return sb.toString();
		}else{
			return this.generateToken(length);
		}
	}
	
	/**
	 * return the SecureRandom instance if it exists; otherwise, create it.
	 */
	private SecureRandom getGenerator(){
		if (this.random == null){
			this.random = new SecureRandom();
		}
		return this.random;
	}
}
