package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to connect to REST Web API.
 * Caches results where possible, to reduce amount of requests needed.
 */
public class FedmonWebApiClientSmartCache implements FedmonWebApiClient {
	
	private final static Logger LOG = LoggerFactory.getLogger(FedmonWebApiClientSmartCache.class);
	private final static ObjectMapper MAPPER = Jackson.newObjectMapper();

	private final FedmonWebApiClientConfig config;
	private final FedmonWebApiClientDirect direct;
	private final FedmonWebApiClientDumbCache cache;
	
	private enum ObjectName {
		TESTBED,
		FREQUENCY,
		USER,
		ADMIN,
		TESTINSTANCE,
		TESTDEFINITION,
		RESULT,
		TASK
	}
	/**
	 * Expiry date per object kind; a kind with no entry counts as expired. TESTINSTANCE is never
	 * stored here: test instances carry their own expiry date in the dumb cache instead.
	 */
	private Map<ObjectName, Date> cacheExpireDates = new EnumMap<ObjectName, Date>(ObjectName.class);
	
	/**
	 * Expired when nothing was ever registered or now is strictly after the date, so at the exact
	 * expiry millisecond the cache still counts as valid.
	 */
	private boolean isCacheExpired(ObjectName objectName) {
		Date cacheExpireDate = cacheExpireDates.get(objectName);
		if (cacheExpireDate==null)
			return true;
		return Clock.nowDate().after(cacheExpireDate);
	}
	
	/**
	 * Every kind gets the same 5 minute lifetime, e.g. now = 1,000,000 ms gives an expiry of
	 * 1,300,000 ms.
	 */
	private Date getExpireDate(ObjectName objectName) {
		//TODO: could be more advanced when using ttl's depending on objectName
		Date newExpire = new Date(Clock.currentTimeMillis() + 5*60*1000L);
		return newExpire;
	}
	/**
	 * Call only after the matching set...Cache call, so an expiry date never covers data that was
	 * not stored.
	 */
	private void registerCacheUpdated(ObjectName objectName) {
		assert objectName!=ObjectName.TESTINSTANCE; //with dumb cache, test instances will be invalidated on each direct operation on single test instance, so should not cache expiry for whole set
		Date newExpire = getExpireDate(objectName);
		cacheExpireDates.put(objectName, newExpire);
	}
	
	public FedmonWebApiClientSmartCache(FedmonWebApiClientConfig config) {
		this.config = config;
		this.direct = new FedmonWebApiClientDirect(config);
		this.cache = new FedmonWebApiClientDumbCache(config);
	}

	@Override
	public Optional<Task> getTask(Long id) throws FedmonWebApiClientException {
		//TODO: convert to cache so we don't always ask direct
		return direct.getTask(id);
	}

	@Override
	public Collection<Task> createTasks(int maxCount, String runInfo, TestInstanceFilter filter) throws FedmonWebApiClientException {
		//TODO: convert to cache so we don't always ask direct
		return direct.createTasks(maxCount, runInfo, filter);
	}

	@Override
	public void updateTask(Task task) throws FedmonWebApiClientException {
		direct.updateTask(task);
	}

	@Override
	public void deleteTask(Task task) throws FedmonWebApiClientException {
		direct.deleteTask(task);
	}

	@Override
	public void deleteTask(long taskid) throws FedmonWebApiClientException {
		direct.deleteTask(taskid);
	}

	@Override
	public  Optional<TestInstance> getTestInstance(int id) throws FedmonWebApiClientException {
		//use the cached test instance while it has not expired, otherwise ask direct
		Pair<Date, TestInstance> cachedRes = cache.getTestInstanceAndCacheDate(id);
		if (cachedRes!=null) {
			if (Clock.nowDate().before(cachedRes.getKey()))
				return Optional.of(cachedRes.getValue());
			else
				cache.removeTestInstanceFromCache(id);
		}
		
		Optional<TestInstance> res = direct.getTestInstance(id);	
		// Only found instances are cached. A missing id is never remembered, so each lookup for it
		// goes to direct again.
		if (res.isPresent())
			cache.addTestInstanceToCache(getExpireDate(ObjectName.TESTINSTANCE), res.get());

		return res;
	}
	
	@Override
	public Optional<Frequency> getFrequency(int id)  throws FedmonWebApiClientException {
		// A non-null cache answer, including an empty Optional, is returned without asking direct.
		// Only null means the cache holds no frequency data.
		if (!isCacheExpired(ObjectName.FREQUENCY)) {
			//cache is registered as updated
			Optional<Frequency> res = cache.getFrequency(id);
			//if cache has result for this frequency, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		// The whole set is fetched even for one id, so a single request refills the cache for all
		// ids.
		Map<Integer, Frequency> all = direct.getFrequencies();

		// The cache is stored before the expiry is registered. If direct throws, neither happens
		// and the next call retries.
		cache.setFrequenciesCache(all);
		registerCacheUpdated(ObjectName.FREQUENCY);
		
		Optional<Frequency> res = cache.getFrequency(id);
		// After a full refill, null can only mean the cache did not keep the data. This is
		// reported as an unchecked error, not as a missing frequency.
		if (res==null) {
			//should never happen
			throw new RuntimeException("Implementation error: No frequencies in cache when just added all frequencies");
		}
		return res;
	}

	@Override
	public Map<Integer, Frequency> getFrequencies() throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.FREQUENCY)) {
			//cache is registered as updated
			Map<Integer, Frequency> res = cache.getFrequencies();
			//if cache has result for frequencies, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<Integer, Frequency> res = direct.getFrequencies();
		cache.setFrequenciesCache(res);
		registerCacheUpdated(ObjectName.FREQUENCY);
		return res;
	}

	@Override
	public Admin getAdminConfig() throws FedmonWebApiClientException {
		//TODO: add cache for admin settings
		return direct.getAdminConfig();
	}

	@Override
	public void changeAdminKeyValue(String key, boolean value) throws FedmonWebApiClientException {
		// The server is changed first. The admin cache is cleared only if that call did not throw.
		direct.changeAdminKeyValue(key, value);
		//invalidate the admin cache
		cache.setAdminCache(null);
	}

	@Override
	public Map<Integer, TestInstance> getTestInstances() throws FedmonWebApiClientException {
		//always ask for fresh data, to ensure we have the most recent version, e.g. for "disabled", as it will be used in rest of app
		
		Map<Integer, TestInstance> res = direct.getTestInstances();
		
		//store in cache
		cache.addTestInstancesToCache(getExpireDate(ObjectName.TESTINSTANCE), res);
		
		return res;
	}

	@Override
	public List<TestInstance> getTestInstances(TestInstanceFilter filter, Optional<Boolean> needsToRun, Optional<Boolean> hasActiveTasks) throws FedmonWebApiClientException {
		//always ask for fresh data, to ensure we have the most recent version, e.g. for "disabled", as it will be used in rest of app
		List<TestInstance> res = direct.getTestInstances(filter, needsToRun, hasActiveTasks);
		//store in cache
		cache.addTestInstancesToCache(getExpireDate(ObjectName.TESTINSTANCE), res);
		return res;
	}

	@Override
	public Optional<Result> getResult(Long id)  throws FedmonWebApiClientException {
		return direct.getResult(id); //TODO: convert to cache so we don't always ask direct
	}

	@Override
	public List<Result> getResultHistory(int testInstanceId, Integer limit, Date before, Date after)  throws FedmonWebApiClientException {
		return direct.getResultHistory(testInstanceId, limit, before, after); //TODO: convert to cache so we don't always ask direct
	}

	@Override
	public List<Result> getLastResults(TestInstanceFilter testInstanceFilter, boolean excludeCancelled, Optional<Boolean> expired, List<String> summary)  throws FedmonWebApiClientException {
		return direct.getLastResults(testInstanceFilter, excludeCancelled, expired, summary); //TODO: convert to cache so we don't always ask direct
	}

	@Override
	public Map<String, Testbed> getTestbeds() throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.TESTBED)) {
			//cache is registered as updated
			Map<String, Testbed> res = cache.getTestbeds();
			//if cache has result for testbeds, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<String, Testbed> res = direct.getTestbeds();
		
		cache.setTestbedsCache(res);
		registerCacheUpdated(ObjectName.TESTBED);
		
		return res;
	}

	@Override
	public Optional<Testbed> getTestbed(String id) throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.TESTBED)) {
			//cache is registered as updated
			Optional<Testbed> res = cache.getTestbed(id);
			//if cache has result for this testbed, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		Map<String, Testbed> all = direct.getTestbeds();
		// These checks run only when assertions are enabled. Otherwise the cache result is
		// returned as is.
		assert all != null;
		cache.setTestbedsCache(all);
		registerCacheUpdated(ObjectName.TESTBED);
		Optional<Testbed> res = cache.getTestbed(id);

		assert res != null;
		return res;
	}
	
	@Override
	public List<Testbed> getTestbeds(List<String> id, List<String> urn, List<String> geniId, List<String> category) throws FedmonWebApiClientException {
		return direct.getTestbeds(id, urn, geniId, category); //TODO: convert to cache so we don't always ask direct
	}

	@Override
	public Map<String, TestDefinition> getTestDefinitions() throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.TESTDEFINITION)) {
			//cache is registered as updated
			Map<String, TestDefinition> res = cache.getTestDefinitions();
			//if cache has result for test definitions, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<String, TestDefinition> res = direct.getTestDefinitions();
		
		cache.setTestDefinitionsCache(res);
		registerCacheUpdated(ObjectName.TESTDEFINITION);
		
		return res;
	}

	@Override
	public Optional<TestDefinition> getTestDefinition(String id) throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.TESTDEFINITION)) {
			//cache is registered as updated
			Optional<TestDefinition> res = cache.getTestDefinition(id);
			//if cache has result for this test definition, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<String, TestDefinition> all = direct.getTestDefinitions();
		
		cache.setTestDefinitionsCache(all);
		registerCacheUpdated(ObjectName.TESTDEFINITION);
		
		Optional<TestDefinition> res = cache.getTestDefinition(id);
		if (res==null) {
			//should never happen
			throw new RuntimeException("Implementation error. Cache has no data while we just gave it data.");
		}
		
		return res;
	}

	@Override
	public Map<String, User> getUsers() throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.USER)) {
			//cache is registered as updated
			Map<String, User> res = cache.getUsers();
			//if cache has result for users, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<String, User> res = direct.getUsers();
		
		cache.setUsersCache(res);
		registerCacheUpdated(ObjectName.USER);
		
		return res;
	}

	@Override
	public Optional<User> getUser(String username) throws FedmonWebApiClientException {
		if (!isCacheExpired(ObjectName.USER)) {
			//cache is registered as updated
			Optional<User> res = cache.getUser(username);
			//if cache has result for this user, res will be non-null, this means cache is up-to-date so we can use it
			if (res != null)
				return res;
			//if cache has no result, it is not up-to-date and we must ask direct
		}
		
		Map<String, User> all = direct.getUsers();
		assert all != null;
		
		cache.setUsersCache(all);
		registerCacheUpdated(ObjectName.USER);
		
		Optional<User> res = cache.getUser(username);
		assert res!=null;
		
		return res;
	}

	@Override
	public Long addResult(Result result) throws FedmonWebApiClientException {
		//not cached
		return direct.addResult(result);
	}

	@Override
	public Integer addTestInstance(TestInstance ti) throws FedmonWebApiClientException {
		//not cached
		return direct.addTestInstance(ti);
	}

	@Override
	public void deleteTestInstance(TestInstance ti) throws FedmonWebApiClientException {
		// The server call comes first. If it throws, the cached copy is kept.
		direct.deleteTestInstance(ti);
		cache.removeTestInstanceFromCache(ti.getId());
	}

	@Override
	public void deleteTestInstance(int id) throws FedmonWebApiClientException {
		direct.deleteTestInstance(id);
		cache.removeTestInstanceFromCache(id);
	}

	@Override
	public void updateTestInstance(TestInstance ti) throws FedmonWebApiClientException {
		direct.updateTestInstance(ti);
		// The cached copy is dropped rather than replaced, so the next getTestInstance fetches the
		// server's version.
		cache.removeTestInstanceFromCache(ti.getId());
	}

}
