package com.torneno.ix.activity;

import com.appian.dl.query.Query;
import com.appian.dl.repo.QueryResult;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.IxActivityInfo;

import java.util.List;

/**
 * Service responsible for recording and querying
 * {@link com.torneno.type.cdt.IxActivityInfo} records.
 *
 * @see com.torneno.ix.activity.IxActivityAction
 */
public interface IxActivityService {

  /**
   * Records the given activity.
   * @param activityInfo  information about the activity to be recorded.
   */
  void recordActivity(IxActivityInfo activityInfo);

  /**
   * Lists the activities that have been recorded.
   *
   * @param batchSize the number of {@link IxActivityInfo}s to fetch per page.
   * @return the activities that have been fetched.
   */
  List<IxActivityInfo> getActivities(int batchSize);

  /**
   * Lists the activities that have been recorded by action.
   *
   * @param action the action to filter on.
   * @param batchSize the number of {@link IxActivityInfo}s to fetch per page.
   * @return the activities that have been fetched.
   */
  List<IxActivityInfo> getActivitiesByAction(IxActivityAction action, int batchSize);

  /**
   * Queries for activities based on the specified query.
   *
   * @param query the query to execute.
   * @return only activities that match the query.
   */
  QueryResult<IxActivityInfo> getActivitiesByQuery(Query<TypedValue> query);


  /**
   * Number of activities in the table
   *
   * @return the number of activities recorded.
   */
  long getActivityCount();

  /**
   * Delete all activities from the table. Should only be used in unit tests
   */
  void deleteAll();


}
