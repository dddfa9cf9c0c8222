/*
 * Wraps the packing server's REST API for a packing-station client. Each public method builds a
 * URL from Core's httpRoot, sends it through the private http helper, parses the JSON reply with
 * Gson and, on success, writes the result into Core's shared state. Methods depend on state set by
 * earlier calls: login fills current_user, whose spree_api_key every other method sends as its
 * token. Packing-line endpoints also need current_packing_line and current_packing_station, and
 * ride calls need current_ride. Each method returns true only when the reply parsed, had no errors
 * and carried the expected payload; otherwise it returns false without storing the fetched data.
 */
package taldelio;

import com.google.gson.Gson;

import dr_schmidt_alibi.model.AlibiEntry;

import taldelio.model.LineItem;
import taldelio.responses.BoxResponse;
import taldelio.responses.DemandsResponse;
import taldelio.responses.LineItemResponse;
import taldelio.responses.LoginResponse;
import taldelio.responses.PackingLineResponse;
import taldelio.responses.PackingLinesResponse;
import taldelio.responses.RideResponse;
import taldelio.responses.RidesResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ApiConnection {

	/**
	 * Sends one request and returns the response body decoded as UTF-8. On an IOException it
	 * returns null after Core shows its connection-failure notice. Modes "post" and "put" send
	 * body as a JSON entity; any other mode sends a GET with body appended to the URL, so GET
	 * callers pass a query string starting with '?'. A new client is built for each call and
	 * closed by try-with-resources.
	 */
	private static String http(String url, String body, String mode) {

		System.out.println(url);
		
		String authStr = "API_USER:API_PASSWORD";
		// Every request carries HTTP Basic authorization built from this fixed credential string,
		// separate from the per-user token sent in the query or body.
		String encoding = Base64.getEncoder().encodeToString(authStr.getBytes());

		try (CloseableHttpClient client = HttpClientBuilder.create().build();) {

			HttpResponse response;

			if (mode == "post") {
				HttpPost post = new HttpPost(url);
				StringEntity postString = new StringEntity(body);
				post.addHeader("Authorization", "Basic " + encoding);
				post.addHeader("content-type", "application/json");
				post.setEntity(postString);
				response = client.execute(post);
				
			} else if (mode == "put") {
				HttpPut put = new HttpPut(url);
				StringEntity postString = new StringEntity(body);
				put.addHeader("Authorization", "Basic " + encoding);
				put.addHeader("content-type", "application/json");
				put.setEntity(postString);
				response = client.execute(put);
			} else {
				
				HttpGet get = new HttpGet(url + body);
				get.addHeader("Authorization", "Basic " + encoding);
				get.addHeader("content-type", "application/json");
				response = client.execute(get);
			}
					
			// The entity must be read inside the try block, while the client is still open.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			System.out.println(e.getMessage());
			Core.getInstance().showConnectionFailure();
		}

		return null;

	}

	public static Boolean login(String email, String password) {

		String request_Adress = Core.getInstance().httpRoot + "/api/users/login";
		
		// Gson's toJson on a String yields a quoted, escaped JSON literal, so an email containing
		// a quote, such as a"b, becomes "a\"b" and the body stays valid JSON.
		String body = "{\"email\":" + new Gson().toJson(email) + ", \"password\":" + new Gson().toJson(password) + "}";
		
		String jsonResponse = http(request_Adress, body, "post");

		Gson gson = new Gson();
		// Gson returns null for a null response, such as after a connection failure, and the null
		// check below turns that into false.
		LoginResponse loginResponse = gson.fromJson(jsonResponse, LoginResponse.class);
		
		if (loginResponse != null) {
			// Success needs both an absent errors field and a non-empty API key. The user is
			// stored in Core because every later call reads spree_api_key from it.
			if (loginResponse.errors == null && !loginResponse.user.spree_api_key.isEmpty()) {
				Core.getInstance().current_user = loginResponse.user;
				return true;
			}
		}
		
		return false;

	}

	/**
	 * Fetches all packing lines into Core.packing_lines. An empty list also returns false, so
	 * false can mean either a failed request or no lines.
	 */
	public static Boolean getPackingStations() {
		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines";
		String request_Payload = "?token=" + Core.getInstance().current_user.spree_api_key;

		String jsonResponse = http(request_Adress, request_Payload, "get");
		
		System.out.println(jsonResponse);

		Gson gson = new Gson();
		PackingLinesResponse packingLinesResponse = gson.fromJson(jsonResponse, PackingLinesResponse.class);
		
		if (packingLinesResponse != null && packingLinesResponse.errors == null && packingLinesResponse.packing_lines.length > 0) {
			Core.getInstance().packing_lines = packingLinesResponse.packing_lines;
			
			return true;
		}
		
		return false;
	}

	/**
	 * Only rides in state waiting_for_packing are requested, and an empty result returns false, as
	 * with packing lines.
	 */
	public static Boolean getRidesToPack() {
		String request_Adress = Core.getInstance().httpRoot + "/api/rides";
		String request_Payload = "?state=waiting_for_packing&token=" + Core.getInstance().current_user.spree_api_key;

		String jsonResponse = http(request_Adress, request_Payload, "get");

		Gson gson = new Gson();
		RidesResponse ridesResponse = gson.fromJson(jsonResponse, RidesResponse.class);
		
		if (ridesResponse != null && ridesResponse.errors == null && ridesResponse.rides.length > 0) {
			Core.getInstance().rides = ridesResponse.rides;
			
			return true;
		}
		
		return false;
	}

	public static Boolean attachRides(List<String> ride_ids) {

		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/attach_rides";
		// ride_ids is inserted through List.toString, so the ids "12" and "15" render as [12, 15],
		// a JSON array of bare numbers; the ids therefore have to be numeric strings.
		String request_Payload = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"ride_ids\":" + ride_ids + "}";

		String jsonResponse = http(request_Adress, request_Payload, "post");
		
		System.out.println(jsonResponse);

		Gson gson = new Gson();
		PackingLineResponse packingLineResponse = gson.fromJson(jsonResponse, PackingLineResponse.class);
		
		// On success the whole packing line is replaced by the server's copy, including its
		// attached rides.
		if (packingLineResponse != null && packingLineResponse.errors == null && packingLineResponse.packing_line != null) {
			Core.getInstance().current_packing_line = packingLineResponse.packing_line;
			Core.getInstance().current_packing_line.rides = packingLineResponse.packing_line.rides;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same payload as attachRides, sent to the detach_rides endpoint. Only the rides
	 * array of current_packing_line is replaced; other fields of the line keep their local values.
	 */
	public static Boolean dettachRides(List<String> ride_ids) {

		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/detach_rides";
		String request_Payload = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"ride_ids\":" + ride_ids + "}";

		String jsonResponse = http(request_Adress, request_Payload, "post");
		
		System.out.println(jsonResponse);

		Gson gson = new Gson();
		PackingLineResponse packingLineResponse = gson.fromJson(jsonResponse, PackingLineResponse.class);
		
		if (packingLineResponse != null && packingLineResponse.errors == null && packingLineResponse.packing_line != null) {
			Core.getInstance().current_packing_line.rides = packingLineResponse.packing_line.rides;
			return true;
		}
		
		return false;
	}

	/**
	 * Loads the demand of the whole current station, with no ride filter, into
	 * current_packing_station_demands.
	 */
	public static Boolean getFullStationDemand() {
		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/demand";
		String request_Payload = "?token=" + Core.getInstance().current_user.spree_api_key;
		
		String jsonResponse = http(request_Adress, request_Payload, "get");

		System.out.println(jsonResponse);

		Gson gson = new Gson();
		DemandsResponse demandsResponse = gson.fromJson(jsonResponse, DemandsResponse.class);

		if (demandsResponse != null && demandsResponse.errors == null && demandsResponse.demands.length > 0) {
			Core.getInstance().current_packing_station_demands = demandsResponse.demands;
			
			return true;
		}
		return false;
	}

	/**
	 * Calls the replacement endpoint instead of the demand endpoint but writes into the same
	 * current_packing_station_demands field, so whichever of the two methods ran last determines
	 * its contents.
	 */
	public static Boolean getFullStationReplacement() {
		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/replacement";
		String request_Payload = "?token=" + Core.getInstance().current_user.spree_api_key;
		
		String jsonResponse = http(request_Adress, request_Payload, "get");

		System.out.println(jsonResponse);

		Gson gson = new Gson();
		DemandsResponse demandsResponse = gson.fromJson(jsonResponse, DemandsResponse.class);

		if (demandsResponse != null && demandsResponse.errors == null && demandsResponse.demands.length > 0) {
			Core.getInstance().current_packing_station_demands = demandsResponse.demands;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Reloads the ride with current_ride's id, scoped to the current packing station, and replaces
	 * the current_ride object with the server's copy.
	 */
	public static Boolean getRide() {
		String request_Adress = Core.getInstance().httpRoot + "/api/rides/"+Core.getInstance().current_ride.id;
		String request_Payload = "?token=" + Core.getInstance().current_user.spree_api_key + "&packing_station_id=" + Core.getInstance().current_packing_station.id;
		
		String jsonResponse = http(request_Adress, request_Payload, "get");

		System.out.println(jsonResponse);

		Gson gson = new Gson();
		RideResponse rideResponse = gson.fromJson(jsonResponse, RideResponse.class);

		if (rideResponse != null && rideResponse.errors == null && rideResponse.ride != null) {
			Core.getInstance().current_ride = rideResponse.ride;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Calls the same demand endpoint as getFullStationDemand, filtered by ride_id. The result is
	 * attached to current_ride.demands instead of the station-wide field.
	 */
	public static Boolean getCurrentRideDemand() {
		String request_Adress = Core.getInstance().httpRoot + "/api/packing_lines/"+Core.getInstance().current_packing_line.id+"/packing_stations/"+Core.getInstance().current_packing_station.id+"/demand";
		String request_Payload = "?token=" + Core.getInstance().current_user.spree_api_key + "&ride_id=" + Core.getInstance().current_ride.id;
		
		String jsonResponse = http(request_Adress, request_Payload, "get");
		
		System.out.println(request_Adress);
		
		Gson gson = new Gson();
		DemandsResponse demandsResponse = gson.fromJson(jsonResponse, DemandsResponse.class);
		
		if (demandsResponse != null && demandsResponse.errors == null && demandsResponse.demands.length > 0) {
			Core.getInstance().current_ride.demands = demandsResponse.demands;
			return true;
		}
		return false;
	}
	
	public static Boolean attachBoxToDelivery(String boxBarcode, String delivery_id) {

		// The barcode is appended after a literal 0 in the path, whereas releaseBox uses the
		// barcode exactly as given.
		String request_Adress = Core.getInstance().httpRoot + "/api/boxes/0"+boxBarcode;
		// delivery_id and the line, station and ride ids are inserted unquoted, so they go out as
		// JSON numbers; only the token is quoted.
		String request_Payload = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"delivery_id\":"+ delivery_id +", \"packing_line_id\":"+Core.getInstance().current_packing_line.id+", \"packing_station_id\":"+Core.getInstance().current_packing_station.id+", \"ride_id\":"+Core.getInstance().current_ride.id+"}";

		String jsonResponse = http(request_Adress, request_Payload, "put");

		System.out.println(jsonResponse);

		Gson gson = new Gson();
		BoxResponse boxResponse = gson.fromJson(jsonResponse, BoxResponse.class);

		if (boxResponse != null && boxResponse.errors == null && boxResponse.delivery != null) {
			Core.getInstance().current_delivery = boxResponse.delivery;
			Core.getInstance().current_box = boxResponse.box;
			
			// The returned delivery is swapped into current_ride.deliveries by case-insensitive id
			// match, so the ride's list shows the new box state. If no id matches, the array stays
			// as it was.
			for(int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(boxResponse.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = boxResponse.delivery;
				}
			}
						
			return true;
		}
		
		// On failure last_error holds the server's errors value, or error_connection_failure when
		// nothing parsed.
		Core.getInstance().last_error = boxResponse != null ? boxResponse.errors : "error_connection_failure";
		
		return false;
	}

	/**
	 * Sends the same payload and makes the same state updates as attachBoxToDelivery, but to the
	 * release endpoint. Unlike attachBoxToDelivery, a failure here does not set last_error.
	 */
	public static Boolean releaseBox(String boxBarcode, String delivery_id) {
		String request_Adress = Core.getInstance().httpRoot + "/api/boxes/"+boxBarcode+"/release";
		String request_Payload = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"delivery_id\":"+ delivery_id +", \"packing_line_id\":"+Core.getInstance().current_packing_line.id+", \"packing_station_id\":"+Core.getInstance().current_packing_station.id+", \"ride_id\":"+Core.getInstance().current_ride.id+"}";

		String jsonResponse = http(request_Adress, request_Payload, "put");

		System.out.println(jsonResponse);

		Gson gson = new Gson();
		BoxResponse boxResponse = gson.fromJson(jsonResponse, BoxResponse.class);

		if (boxResponse != null && boxResponse.errors == null && boxResponse.delivery != null) {
			Core.getInstance().current_delivery = boxResponse.delivery;
			Core.getInstance().current_box = boxResponse.box;
			
			for(int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
				if(boxResponse.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
					Core.getInstance().current_ride.deliveries[i] = boxResponse.delivery;
				}
			}
			return true;
		}
		
		return false;
		
	}

	/**
	 * Records one weighing: builds an alibi entry from the current delivery, box, item and station
	 * plus the passed weights, signs it, stores it, and only then PUTs the packing result. The
	 * entry reads Core.current_item, while the request uses item.id and item.sku. The two must
	 * refer to the same line item for the stored record and the server update to match.
	 */
	public static Boolean updateLineItem(LineItem item, float item_weight_in_gramms, long time_to_pack, boolean skip_item, float real_balance_weight, float tara_weight, float item_weight_in_kilos) {
		
		// Weights, including the item quantity, are formatted with weightFormater, and prices with
		// moneyFormater. The stored text therefore follows those formats rather than raw float
		// values.
		AlibiEntry entry = new AlibiEntry("0",
				Core.getInstance().current_delivery.id,
				Core.getInstance().current_delivery.order.id,
				Core.getInstance().current_box.ean, 
				Core.getInstance().current_item.id, 
				Core.getInstance().current_item.name,
				getCurrentTimeStamp(),
				Core.getInstance().balance_name,
				Core.getInstance().current_packing_station.id,
				Core.getInstance().current_packing_station.name,
				Core.getInstance().weightFormater.format(real_balance_weight),
				Core.getInstance().weightFormater.format(tara_weight),
				Core.getInstance().weightFormater.format(item_weight_in_kilos),
				Core.getInstance().weightFormater.format(item_weight_in_gramms),
				Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total),
				Core.getInstance().weightFormater.format(Core.getInstance().current_item.quantity),
				Boolean.toString(Core.getInstance().current_item.is_balancing),
				Core.getInstance().moneyFormater.format(Core.getInstance().current_item.offer_price),
				"");
		
		// The signature is computed only after the constructor has filled in every field.
		entry.updateSignature();
		
		// The weighing is only reported to the server once it is stored in the alibi memory
		if(Core.getInstance().alibiStorage.storeEntry(entry)) {
		
			String request_Adress = Core.getInstance().httpRoot + "/api/line_items/"+item.id;
			// sku, weight_in_gramms and time_to_pack are inserted unquoted and go out as JSON
			// numbers; skip_item renders as true or false.
			String request_Payload = "{\"token\":\"" + Core.getInstance().current_user.spree_api_key + "\", \"time_to_pack\":"+ time_to_pack +", \"weight_in_gramms\":"+item_weight_in_gramms+", \"packing_station_id\":"+Core.getInstance().current_packing_station.id+", \"skip_item\":"+skip_item+", \"sku\":"+item.sku+"}";
	
			String jsonResponse = http(request_Adress, request_Payload, "put");
	
			System.out.println(jsonResponse);
	
			Gson gson = new Gson();
			LineItemResponse lineItemResponse = gson.fromJson(jsonResponse, LineItemResponse.class);
	
			// Success is judged by a returned delivery. It replaces current_delivery and the
			// matching entry in current_ride.deliveries, as in attachBoxToDelivery.
			if (lineItemResponse != null && lineItemResponse.errors == null && lineItemResponse.delivery != null) {
				Core.getInstance().current_delivery = lineItemResponse.delivery;
				
				for(int i = 0; i < Core.getInstance().current_ride.deliveries.length; i++) {
					if(lineItemResponse.delivery.id.equalsIgnoreCase(Core.getInstance().current_ride.deliveries[i].id)) {
						Core.getInstance().current_ride.deliveries[i] = lineItemResponse.delivery;
					}
				}
				return true;
			}
			// Reaching this line means the weighing is kept in alibi storage but the server did
			// not confirm it.
			return false;
		}
		
		// Nothing is sent to the server when the alibi store fails.
		return false;
	}
	
	/**
	 * Formats the current time in the JVM's default time zone on a 24-hour clock, to the second. A
	 * new SimpleDateFormat is created on each call, so no instance of that non-thread-safe class
	 * is shared.
	 */
	private static String getCurrentTimeStamp() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfDate.format(new Date());
	}
	
}
