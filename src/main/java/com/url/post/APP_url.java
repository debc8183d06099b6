/*
 * Sends requests to the shop's server by HTTP POST and parses the answers. Each setter stores one
 * named value in params, which keeps the order in which names were first set. A request method
 * passes its own name to object or array, which call post and parse the answer text as a JSON
 * object or array. params is never cleared, so a reused instance sends every value set so far with
 * each later request, and setting a name again replaces its value.
 */
package com.url.post;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.http.ParseException;

/**
 * The client of the shop's server. The setters collect a request's values; each request method
 * posts them, form-encoded, to the server's address plus the method's name and returns the
 * answer parsed as JSON.
 */
public class APP_url {

	/** The shop's server. */
	public static final String URL = "http://api.example:8080/velrevel/";

	private Map<String, String> params = new LinkedHashMap<String, String>();

	public void setAccount(String account) { params.put("account", account); }
	public void setContent(String content) { params.put("content", content); }
	public void setTelephone(String telephone) { params.put("telephone", telephone); }
	public void setOrder_no(String order_no) { params.put("order_no", order_no); }
	public void setAmount(String amount) { params.put("amount", amount); }
	public void setOrder_content(String order_content) { params.put("order_content", order_content); }
	public void setRemark(String remark) { params.put("remark", remark); }
	/**
	 * The int is sent as its decimal text, so setNo(0) sends no=0.
	 */
	public void setNo(int no) { params.put("no", "" + no); }
	public void setClassify_id(String classify_id) { params.put("classify_id", classify_id); }
	public void setPage(String page) { params.put("page", page); }
	public void setPagecount(String pagecount) { params.put("pagecount", pagecount); }
	public void setQuyu_id(String quyu_id) { params.put("quyu_id", quyu_id); }
	public void setReceivingaddress(String receivingaddress) { params.put("receivingaddress", receivingaddress); }
	public void setNewpassword(String newpassword) { params.put("newpassword", newpassword); }
	public void setUsername(String username) { params.put("username", username); }
	public void setSignpassword(String signpassword) { params.put("signpassword", signpassword); }
	public void setSex(String sex) { params.put("sex", sex); }
	public void setPrivilegeno(String privilegeno) { params.put("privilegeno", privilegeno); }
	public void setprovince(String province) { params.put("province", province); }
	public void setCity(String city) { params.put("city", city); }
	public void setdistrict(String district) { params.put("district", district); }
	public void setTown(String town) { params.put("town", town); }
	public void setRegionname(String regionname) { params.put("regionname", regionname); }

	/**
	 * Each of these posts to the path named like the method and expects a JSON object back.
	 */
	public JSONObject login() throws ParseException, IOException, JSONException { return object("login"); }
	public JSONObject createuser() throws ParseException, IOException, JSONException { return object("createuser"); }
	public JSONObject feedback() throws ParseException, IOException, JSONException { return object("feedback"); }
	public JSONObject revise() throws ParseException, IOException, JSONException { return object("revise"); }
	public JSONObject receivingaddress() throws ParseException, IOException, JSONException { return object("receivingaddress"); }
	public JSONObject getCity() throws ParseException, IOException, JSONException { return object("getCity"); }
	public JSONObject getDistrict() throws ParseException, IOException, JSONException { return object("getDistrict"); }
	public JSONObject getTown() throws ParseException, IOException, JSONException { return object("getTown"); }
	public JSONObject getRegionName() throws ParseException, IOException, JSONException { return object("getRegionName"); }
	public JSONObject getQuyuId() throws ParseException, IOException, JSONException { return object("getQuyuId"); }
	public JSONObject getTuiJian() throws ParseException, IOException, JSONException { return object("getTuiJian"); }
	public JSONObject getSearch() throws ParseException, IOException, JSONException { return object("getSearch"); }
	public JSONObject getAnnouncement() throws ParseException, IOException, JSONException { return object("getAnnouncement"); }
	public JSONObject getHotZone() throws ParseException, IOException, JSONException { return object("getHotZone"); }
	public JSONObject getQinShiShangPin() throws ParseException, IOException, JSONException { return object("getQinShiShangPin"); }
	public JSONObject formsubmission() throws ParseException, IOException, JSONException { return object("formsubmission"); }
	public JSONObject qinshiformsubmission() throws ParseException, IOException, JSONException { return object("qinshiformsubmission"); }
	public JSONObject myform() throws ParseException, IOException, JSONException { return object("myform"); }
	public JSONObject formremove() throws ParseException, IOException, JSONException { return object("formremove"); }

	/**
	 * These expect a JSON array back and go through array instead.
	 */
	public JSONArray classify() throws ParseException, IOException, JSONException { return array("classify"); }
	public JSONArray commoditylist() throws ParseException, IOException, JSONException { return array("commoditylist"); }
	public JSONArray getActiveRegion() throws ParseException, IOException, JSONException { return array("getActiveRegion"); }
	public JSONArray business() throws ParseException, IOException, JSONException { return array("business"); }

	private JSONObject object(String method) throws IOException, JSONException {
		return JSONObject.fromObject(post(method));
	}

	private JSONArray array(String method) throws IOException, JSONException {
		return JSONArray.fromObject(post(method));
	}

	/** Posts the collected values to the method and returns the answer's text. */
	private String post(String method) throws IOException {
		// Builds name=value pairs joined by &, each side URL-encoded as UTF-8; for example,
		// telephone "a b" and signpassword "x&y" give telephone=a+b&signpassword=x%26y. A null
		// value is sent as an empty one.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		// The method name is appended straight to URL, so URL has to end with a slash.
		HttpURLConnection conn = (HttpURLConnection) new URL(URL + method).openConnection();
		// Connecting and reading each give up after ten seconds, and the timeout reaches the
		// caller as an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// setDoOutput has to come before getOutputStream; the body is written and closed before
		// getResponseCode, which completes the request and waits for the answer.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		// Any status other than 200 throws with the method name and the code before any body is
		// read.
		if (conn.getResponseCode() != 200) {
			throw new IOException(method + ": HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		// The answer is gathered as bytes and decoded once at the end, so a UTF-8 character split
		// across two 4 KB reads stays whole.
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			answer.write(buffer, 0, len);
		}
		is.close();
		return answer.toString("UTF-8");
	}
}
