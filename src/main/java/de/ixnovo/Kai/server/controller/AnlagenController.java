/*
 * Exposes the fixed-asset endpoints, and every handler first turns the buchungskreisId into a
 * Buchungskreis through the mandanten service, checked against the authenticated user, then hands
 * that object to the anlagen service. Handlers that take compressedParams decompress the string
 * with B2Utils and parse it with the shared ObjectMapper into a LinkedHashMap, which is passed on
 * as a raw map. Those handlers use @SneakyThrows, so checked parsing or decompression errors are
 * not declared. Nothing is stored between requests apart from the injected beans.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/anlagen")
public class AnlagenController {

	/**
	 * Used only to read the decompressed parameter JSON into maps, so its configuration decides
	 * how those values are typed.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Gives access to both services every handler needs: mandanten to resolve the Buchungskreis,
	 * and anlagen to do the work.
	 */
	@Autowired
	private ServiceProvider serviceProvider;

	@GetMapping("/getAnlBuMetaData")
	public AnlbuMetaData getAnlBuMetaData(
		@AuthenticationPrincipal User user,
		Long buchungskreisId) {
		// The id is resolved together with the user, so the anlagen service gets a Buchungskreis
		// object and never the raw id from the request.
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		return serviceProvider.getAnlagenService().getAnlBuMetaData(user, buchungskreis);
	}

	@SneakyThrows
	@GetMapping("/getAnlagen")
	public List<Map<String, Object>> getAnlagen(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String compressedParams,
		String[] keys,
		String sortBy,
		Integer limit) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		// A LinkedHashMap keeps the key order of the JSON object: {"b":1,"a":2} still iterates b,
		// then a.
		@SuppressWarnings("rawtypes")
		Map params = objectMapper.readValue(B2Utils.decompress(compressedParams), LinkedHashMap.class);
		// keys must be sent, because Arrays.asList on a null array throws NullPointerException;
		// the list it gives is fixed-size and backed by the array.
		return serviceProvider.getAnlagenService().getAnlagen(user, buchungskreis, params, Arrays.asList(keys), sortBy, limit);
	}

	@SneakyThrows
	@GetMapping("/getAnlage")
	public Map<String, Object> getAnlage(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String compressedParams) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		@SuppressWarnings("rawtypes")
		Map params = objectMapper.readValue(B2Utils.decompress(compressedParams), LinkedHashMap.class);
		return serviceProvider.getAnlagenService().getAnlage(user, buchungskreis, params);
	}

	@SneakyThrows
	@GetMapping("/getAnlagenCount")
	public Integer getAnlagenCount(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String compressedParams) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		@SuppressWarnings("rawtypes")
		Map params = objectMapper.readValue(B2Utils.decompress(compressedParams), LinkedHashMap.class);
		return serviceProvider.getAnlagenService().getAnlagenCount(user, buchungskreis, params);
	}

	@SneakyThrows
	@GetMapping("/getStatistik")
	public Map<String,Object> getStatistik(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String compressedParams) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		@SuppressWarnings("rawtypes")
		Map params = objectMapper.readValue(B2Utils.decompress(compressedParams), LinkedHashMap.class);
		return serviceProvider.getAnlagenService().getStatistik(user, buchungskreis, params);
	}

	@GetMapping("/getAnlbu")
	public Map<String, String> getAnlbu(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String[] keys)
		throws ServiceException {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		return serviceProvider.getAnlagenService().getAnlbu(user, buchungskreis, keys);
	}

	/**
	 * Mapped as POST even though its parameters come the same way as in the GET handlers; the
	 * String it returns is whatever the anlagen service's createAnlage produces.
	 */
	@SneakyThrows
	@PostMapping("/createAnlage")
	public String createAnlage(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		String compressedParams) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		@SuppressWarnings("rawtypes")
		Map params = objectMapper.readValue(B2Utils.decompress(compressedParams), LinkedHashMap.class);
		return serviceProvider.getAnlagenService().createAnlage(user, buchungskreis, params);
	}

	/**
	 * Only resolves the Buchungskreis and delegates; a ServiceException from either call reaches
	 * the caller.
	 */
	@DeleteMapping("/clearSpiegelDB")
	public void clearSpiegelDB(
		@AuthenticationPrincipal User user,
		Long buchungskreisId)
		throws ServiceException {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		serviceProvider.getAnlagenService().clearSpiegelDB(user, buchungskreis);
	}
}
