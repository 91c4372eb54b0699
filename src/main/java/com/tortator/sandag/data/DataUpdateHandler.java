/*
 * A data source polled by Data. Data reads its path, cacheability and timeout, then calls
 * actionUpdateEvent and setLastUpdateTime.
 */
package com.tortator.sandag.data;

import java.util.List;

public interface DataUpdateHandler {

	public List<String> getSubLayerNames();

	public String getLayerName();

	public void setCacheable(boolean flag);

	public boolean isCached();

	/**
	 * Data passes this value to Download's cache, where it is compared with elapsed milliseconds.
	 */
	public void setTimeout(int time);

	public int getTimeout();

	public void setLastUpdateTime(long inTime);

	public long getLastUpdateTime();

	public String getDataPath();

	public void actionUpdateEvent(DataEvent de);

}
