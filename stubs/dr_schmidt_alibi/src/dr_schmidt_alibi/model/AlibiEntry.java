/*
 * Stand-in for the certified alibi storage software (outside code that no registry serves): one
 * weighing, signed with a SHA-256 hash over a key placed before its fields.
 */
package dr_schmidt_alibi.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class AlibiEntry {
	public static final String SEPARATOR = ";";
	private static final String signature_key = "<ALIBI_SIGNATURE_KEY>";
	// counter, delivery, order, box, line item id and name, date, balance, packing station id and
	// name, gross, tara, net in kg and in g, total, quantity, is_balancing, offer price
	public String[] fields;
	public String signature;

	public AlibiEntry(String counter, String delivery_id, String order_id, String box_ean, String line_item_id,
			String line_item_name, String date, String balance_name, String packing_station_id,
			String packing_station_name, String gross_weight, String tara_weight, String net_weight_kg,
			String net_weight_g, String total, String quantity, String is_balancing, String offer_price,
			String signature) {
		this.fields = new String[] { counter, delivery_id, order_id, box_ean, line_item_id, line_item_name, date,
				balance_name, packing_station_id, packing_station_name, gross_weight, tara_weight, net_weight_kg,
				net_weight_g, total, quantity, is_balancing, offer_price };
		this.signature = signature;
	}

	// a stored line: the fields, then the signature
	public static AlibiEntry fromLine(String line) {
		String[] elem = line.split(SEPARATOR, -1);
		AlibiEntry entry = new AlibiEntry(elem[0], elem[1], elem[2], elem[3], elem[4], elem[5], elem[6], elem[7],
				elem[8], elem[9], elem[10], elem[11], elem[12], elem[13], elem[14], elem[15], elem[16], elem[17],
				elem[18]);
		return entry;
	}

	public String toLine() {
		return String.join(SEPARATOR, fields) + SEPARATOR + signature;
	}

	public void updateSignature() {
		this.signature = calculateSignature();
	}

	public Boolean isValid() {
		return calculateSignature().equals(this.signature);
	}

	private String calculateSignature() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((signature_key + String.join(SEPARATOR, fields)).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
