/*
 * Per-thread request context. The tenant key and time zone live in a values map on a context
 * instance that each thread gets from a TransmittableThreadLocal. The employee id, eteams id,
 * flow-request fields, data-permission flag and wid each have their own static
 * TransmittableThreadLocal. Instance getters read those static slots for the calling thread, not
 * fields of the instance. clearValues empties only part of this state.
 */
package com.zalmevel.framework.context;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.zalmevel.framework.log4j2.container.MainThreadTagContainer;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class WeaverCommonContext {

	public static final String KEY_WFC_REQUEST_ID = "key_wfc_request_id";
	public static final String KEY_WFC_CREATE_TIME = "key_wfc_create_time";
	public static final String KEY_WFC_SPARE_TYPE = "key_wfc_spare_type";
	public static final String KEY_WFC_DML_SPARE_TYPE = "key_wfc_dml_spare_type";
	public static final String CONTEXT_DATA_PERMISSION_SELECT_ALL = "context_data_permission_select_all";

	/**
	 * Writes into MainThreadTagContainer's jobKeyThreadContext rather than into this class's
	 * slots, so getTenantKey does not see the value and clearValues does not remove it.
	 */
	public static void setTargetTenantKey(String tenantKey){
		MainThreadTagContainer.jobKeyThreadContext.set(tenantKey);
	}
	public static void removeTargetTenantKey(){
		MainThreadTagContainer.jobKeyThreadContext.remove();
	}

	/** 多租户缓存 */
	private static TransmittableThreadLocal<String> multiTenantThreadLocal = new TransmittableThreadLocal<String>();

	/** 本地服务上下文 **/
	private static TransmittableThreadLocal<String> contextWfcRequestId = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<String> contextWfcCreateTime = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<String> contextWfcSpareType = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<HashMap<String,String>> contextSpareTableMap = new TransmittableThreadLocal<HashMap<String,String>>();
	private static TransmittableThreadLocal<String> contextWfcDMLSpareType = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<String> contextEmployeeId = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<String> contextETeamsId = new TransmittableThreadLocal<String>();
	private static TransmittableThreadLocal<Boolean> contextDataPermissionSelectAll = new TransmittableThreadLocal<Boolean>();



	private static TransmittableThreadLocal<String> contextWid = new TransmittableThreadLocal<String>();

	/**
	 * ConcurrentHashMap rejects null keys and values, which is why setCommonValues removes the
	 * entry when it is given a null value.
	 */
	protected final ConcurrentHashMap<String, Object> values;

	/**
	 * Instances are created only by the thread-local's initialValue.
	 */
	private WeaverCommonContext() {
		this.values = new ConcurrentHashMap<String, Object>();
	}

	/**
	 * A thread with no inherited value gets a fresh context on its first get. The default TTL copy
	 * passes the parent's instance on, so inheriting threads share one values map.
	 */
	private static final TransmittableThreadLocal<WeaverCommonContext> WEAVER_TTL_THREAD_LOCAL = new TransmittableThreadLocal<WeaverCommonContext>() {
		@Override
		protected WeaverCommonContext initialValue() {
			return new WeaverCommonContext();
		}
	};

	/**
	 * Never returns null, because initialValue fills an empty slot.
	 */
	public static WeaverCommonContext getCommonContext() {
		return WEAVER_TTL_THREAD_LOCAL.get();
	}

	/**
	 * employeeId and eteamsId are also copied into their own slots as ""+value; a null there
	 * clears the slot while the map entry is removed.
	 */
	public WeaverCommonContext setCommonValues(String key, Object value) {
		// For example, setCommonValues("employeeId", 42) stores "42" in the employee-id slot and
		// Integer 42 in the map, and getEmployeeId then returns "42".
		if ("employeeId".equals(key)) {
			setInnerEmployeeId(value == null ? null : ""+value);
		}
		if ("eteamsId".equals(key)) {
			this.setInnerEteamsId(value == null ? null : ""+value);
		}
		// A null key skips both string checks and then throws NullPointerException from the
		// ConcurrentHashMap call.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		return this;
	}

	/**
	 * Leaves the request-id, create-time, spare-type and DML-spare-type slots and
	 * jobKeyThreadContext set; those need their own remove calls.
	 */
	public void clearValues() {
		multiTenantThreadLocal.remove();
		contextDataPermissionSelectAll.remove();
		contextEmployeeId.remove();
		contextETeamsId.remove();
		contextWid.remove();
		removeContextSpareTableMap();

		values.clear();
	}

	private void setInnerTenantKey(String value) {
		setCommonValues("tenantKey", value);
	}

	/**
	 * Goes through setCommonValues, so a null value removes "tenantKey" from the map.
	 */
	public static void setTenantKey(String value) {
		(WeaverCommonContext.getCommonContext()).setInnerTenantKey(value);
	}

	public Object getTenantKey() {
		return values.get("tenantKey");
	}

	public void removeTenantKey() {
		values.remove("tenantKey");
	}

	private void setInnerEmployeeId(String value) {
		contextEmployeeId.set(value);
	}

	/**
	 * Writes only the slot, unlike setCommonValues("employeeId", ...), which also fills the values
	 * map.
	 */
	public static void setEmployeeId(String value) {
		(WeaverCommonContext.getCommonContext()).setInnerEmployeeId(value);
	}

	/**
	 * Reads the static slot, so the result depends on the calling thread, not on which instance is
	 * used.
	 */
	public String getEmployeeId() {
		return contextEmployeeId.get();
	}

	public void removeEmployeeId() {
		contextEmployeeId.remove();
	}

	private void setInnerTimeZone(String value) {
		setCommonValues("timeZone", value);
	}

	public static void setTimeZone(String value) {
		(WeaverCommonContext.getCommonContext()).setInnerTimeZone(value);
	}

	public Object getTimeZone() {
		return values.get("timeZone");
	}

	public void removeTimeZone() {
		values.remove("timeZone");
	}


	/**
	 * Independent of the tenantKey stored in the values map; setting one does not change the
	 * other.
	 */
	public static void setMultiTenant(String value) {
		multiTenantThreadLocal.set(value);
	}

	public static String getMultiTenant() {
		return multiTenantThreadLocal.get();
	}

	public static void removeMultiTenant() {
		multiTenantThreadLocal.remove();
	}

	public static void setKeyWfcRequestId(String value){
		contextWfcRequestId.set(value);
	}

	public Object getKeyWfcRequestId(){
		return contextWfcRequestId.get();
	}

	public void removeKeyWfcRequestId(){
		contextWfcRequestId.remove();
	}

	public static void setKeyWfcCreateTime(String value){
		contextWfcCreateTime.set(value);
	}

	public Object getKeyWfcCreateTime(){
		return contextWfcCreateTime.get();
	}

	public void removeKeyWfcCreateTime(){
		contextWfcCreateTime.remove();
	}

	public static void setKeyWfcSpareType(String value){
		contextWfcSpareType.set(value);
	}

	public Object getKeyWfcSpareType(){
		return contextWfcSpareType.get();
	}

	public void removeKeyWfcSpareType(){
		contextWfcSpareType.remove();
	}

	/**
	 * The map is kept by reference, so later changes by the caller show through
	 * getContextSpareTableMap.
	 */
	public static void setContextSpareTableMap(HashMap<String,String> value){
		contextSpareTableMap.set(value);
	}

	public HashMap<String,String> getContextSpareTableMap(){
		return contextSpareTableMap.get();
	}
	  public void removeContextSpareTableMap(){
		  contextSpareTableMap.remove();
	}

	public static void setContextWfcDMLSpareType(String value){
		contextWfcDMLSpareType.set(value);
	}
	public Object getContextWfcDMLSpareType(){
		return contextWfcDMLSpareType.get();
	}

	public void removeContextWfcDMLSpareType(){
		contextWfcDMLSpareType.remove();
	}

	private void setInnerEteamsId(String value) {
		contextETeamsId.set(value);
	}
	/**
	 * Same effect as setInnerEteamsId; the values map is not touched.
	 */
	public static void setEteamsId(String value) {
		contextETeamsId.set(value);
	}

	public String getEteamsId() {
		return contextETeamsId.get();
	}

	public void removeEteamsId() {
		contextETeamsId.remove();
	}

	public static void setDataPermissionSelectAll(Boolean value) {
		contextDataPermissionSelectAll.set(value);
	}

	/**
	 * Returns null when nothing was set, so unboxing the result to boolean throws
	 * NullPointerException.
	 */
	public static Boolean getDataPermissionSelectAll() {
		return contextDataPermissionSelectAll.get();
	}

	public static void removeDataPermissionSelectAll() {
		contextDataPermissionSelectAll.remove();
	}

	public static void setWid(String value) {
		contextWid.set(value);
	}

	public static String getWid() {
		return contextWid.get();
	}
	public static void removeWid() {
		contextWid.remove();
	}
}
