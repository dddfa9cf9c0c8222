/*
 * Holds one log entry made of counter, date and text, together with a stored signature, and checks
 * that signature by recomputing it. The signature is a SHA-256 hash over the key string placed in
 * front of the line without signature, so the recomputed value matches only while counter, date
 * and text are unchanged. updateSignature replaces the stored value with the recomputed one, after
 * which isValid holds. toArray turns the check into a localized label for display.
 */
package taldelio.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.ResourceBundle;

public class AlibiDownloadLogEntry {
  public String counter;
  public String date;
  public String text;
  private String signature;
  private String private_key = "<SIGNATURE_KEY>";
  
  public AlibiDownloadLogEntry(String counter, String date, String text, String signature){
    this.counter = counter;
    this.text = text;
    this.date = date;
    this.signature = signature;
  }
  
  public String getSignature(){
    return this.signature;
  }
  
  public String lineWithoutSignature() {
    // Every field is followed by a semicolon, the last one included, so counter 1, date a and text
    // b give "1;a;b;".
    return this.counter + ";" +
           this.date    + ";" +
           this.text    + ";" ;
  }
  public String[] toArray() {
    String is_valid = ResourceBundle.getBundle("LabelsBundle").getString("alibi_storage_invalid");
    // The label starts as the invalid text and is swapped for the valid text only when the
    // recomputed signature matches.
    if(this.isValid()){
      is_valid = ResourceBundle.getBundle("LabelsBundle").getString("alibi_storage_valid");
    }
    return new String[] { this.counter, this.date, this.text, is_valid, this.signature};
  }
  public String lineWithKeyWithoutSignature() {
    return  this.private_key + this.lineWithoutSignature();
  }
  public String lineWithSignature() {
    // Appends a freshly calculated signature rather than the stored one, so this line always
    // agrees with the current field values.
    return  this.lineWithoutSignature() + this.calculateSignature() + ";";
  }
  
  public void updateSignature() {
    this.signature = calculateSignature();
  }
        
  // Base64-encoded SHA-256 hash of the key-prefixed line
  private String calculateSignature() {
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    byte[] hash = digest.digest(lineWithKeyWithoutSignature().getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(hash);
  }
  
  public Boolean isValid() {

    // Compares the stored signature with the hash recomputed from the current counter, date and
    // text, ignoring case.
    return this.signature.equalsIgnoreCase(calculateSignature());
  }
}
