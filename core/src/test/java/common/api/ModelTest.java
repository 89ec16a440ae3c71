/*
 * Checks the JSON form of APIModel and APIResponse through the shared Gson instance, the Double
 * and Date adapters, path matching in APIResource and status lookup, all without a server.
 */
package common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.utils.GsonUtils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ModelTest {

	static class Point {
		public Double x;
		public Date at;
	}

	@Test
	public void modelPrintsAsJson() {
		APIModel<String> model = new APIModel<>();
		model._id = "a1";
		model.id = 7L;
		// Null fields are left out and the long 7 prints without a fraction.
		assertEquals("{\"_id\":\"a1\",\"id\":7}", model.toString());
	}

	@Test
	public void responseEnvelope() {
		APIResponse<String> single = new APIResponse<>(APIStatus.NOT_FOUND, "none", "x");
		assertEquals(404, single.getCode());
		assertEquals(Arrays.asList("x"), single.getContent());
		APIResponse<String> copy = new APIResponse<>(new APIResponse<>(APIStatus.OK, 201, "made"));
		// The copy reports 200 though the inner response was given 201.
		assertEquals(200, copy.getCode());
		assertEquals(APIStatus.INVALID, new APIResponse<>().getStatus());
		assertNull(new APIResponse<>().getFirst());
		// A single item is wrapped into the data array, e.g. "x" becomes ["x"].
		assertEquals("{\"status\":\"OK\",\"code\":200,\"data\":[\"x\"],\"message\":\"m\"}",
				GsonUtils.GSON_UTCDATE_NORMNUMBER.toJson(new APIResponse<>(APIStatus.OK, "m", "x")));
	}

	@Test
	public void gsonWritesWholeDoublesAsIntegersAndDatesAsUTC() {
		Point p = new Point();
		p.x = 3.0;
		// 1710491400250 ms is 2024-03-15 08:30:00.250 UTC, the text expected below.
		p.at = new Date(1710491400250L);
		String json = GsonUtils.GSON_UTCDATE_NORMNUMBER.toJson(p);
		assertEquals("{\"x\":3,\"at\":\"2024-03-15T08:30:00.250Z\"}", json);
		Point back = GsonUtils.GSON_UTCDATE_NORMNUMBER.fromJson(json, Point.class);
		assertEquals(p.at, back.at);
		p.x = 3.5;
		// A value with a fraction keeps it.
		assertTrue(GsonUtils.GSON_UTCDATE_NORMNUMBER.toJson(p).startsWith("{\"x\":3.5"));
	}

	@Test
	public void resourcePatternsAndStatusValues() {
		assertTrue(APIResource.isMapped("/user/5", "/user/{id}"));
		// Leading, trailing and doubled slashes are ignored; segment count and case must match.
		assertTrue(APIResource.isMapped("user//5/", "/user/{id}"));
		assertFalse(APIResource.isMapped("/user", "/user/{id}"));
		assertFalse(APIResource.isMapped("/User/5", "/user/{id}"));
		assertEquals(APIStatus.MAINTENANCE, APIStatus.findByValue(501));
		assertNull(APIStatus.findByValue(418));
	}
}
