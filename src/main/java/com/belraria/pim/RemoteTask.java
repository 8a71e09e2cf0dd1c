package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import java.util.Date;

import org.json.JSONObject;

/**
 * A remote Task is a Task from a remote database, derived from the base Task class.
 */
 @SuppressWarnings("serial")
public class RemoteTask extends Task 
{	
	/**
	 * Constructor is public for instantiation via the ActiveRecord infrastructure.
	 */
	public RemoteTask() {
		setBackupID(0);
	}
	
	public String getRemoteTaskId()
	{
		return remoteTasksId;
	}
	
	public void setRemoteTaskId(String remoteTaskId)
	{
		this.remoteTasksId = remoteTaskId;
	}
	
	public long getLastLocalModificationTime()
	{
		return lastLocalModificationTime;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public TaskSet getAssociatedSet() throws ActiveRecordException {
		return (TaskSet) taskSet.get();
	}
	
	public Object getProperty(String name) {
		if (name.equals("display_name") && displayName != null) {
			return displayName;
		}else if(name.equals("remoteContactId")){
			return remoteTasksId;
		}else{
			return super.getProperty(name);
		}
	}

	/**
	 * Overridden method to allow hooks to set/update the modification time.
	 */
	public void beforeSave() throws ActiveRecordException
	{
		super.beforeSave();
		
		// Update of this object will also update the lastLocalModificationTime.
		Date date = new Date();
		this.lastLocalModificationTime = date.getTime();
	}

	/**
	 * This method is overridden for Remote taskList support here. If the task currently
	 * does not have a TaskList, the task list of the associated taskSet is used, if there
	 * is one. The taskSet therefore has to be set before the taskList is needed.
	 */
	public void afterCreateOrUpdate() throws ActiveRecordException 
	{
		if (taskList.getId() == 0) {
			TaskSet set = (TaskSet) taskSet.get();
			if (set != null)
				setFirstList(set.getTaskList());
		}
		
		super.afterCreateOrUpdate();
	}

	public Association.One<TaskSet> getTaskSet() {
		return taskSet;
	}
	
	public void setFromJSONObject(JSONObject obj) {
		if(obj == null)
			return;
		
		try {
			ActiveRecord.setFromJSONObjectUsingReflection(this, obj);
		} catch (ActiveRecordException are) {
			are.printStackTrace();
		}
		
	}

	private static final long serialVersionUID = 1;
	
	/**
	 * The remote task id.
	 */
	private String remoteTasksId;

	/**
	 * Our last local modification time.
	 */
	private long lastLocalModificationTime;

	private Association.One<TaskSet> taskSet = belongsTo(TaskSet.class);
    public static final Relationship<TaskSet> taskSetRelationship =
        Relationship.belongsTo(TaskSet.class);

	static Annotation._Sync _sync_taskSet;
	
	static Annotation._Sync _sync_remoteTasksId;
	
	/**
	 * Cached PIM property display name.
	 */
	public String displayName;
}
