/*
 * Implements a JMeter function that opens a CSV file through RalneRenFileWrapperHandler when given
 * full arguments, and copies the next row into thread variables when given only the file name.
 * Each container's slice is sized by users rather than by fixed row counts. The calling thread's
 * group and thread numbers are parsed from the end of its name. When a testId system property is
 * set, UserAllocationUtil computes the start row and row count from user-distribution properties:
 * container number, users per container, total users, and a JSON list of thread-group users. Both
 * results are scaled by an optional '#n' lines per user. Each setParameters call clears the
 * handler, so the opening call has to run before the reads.
 */
package net.ralneren.hide;

import com.ralneren.core.beans.ThreadGroupUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.ralneren.utils.RalneRenConstants;
import net.ralneren.utils.UserAllocationUtil;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RalneRenCSVReadSplitByUser extends AbstractFunction {
	private static final Logger log = LoggerFactory.getLogger(RalneRenCSVReadSplitByUser.class);
	
	/**
	 * When true, each missing system property is tried again under the current thread name, an
	 * underscore and the property name.
	 */
	private final boolean DEBUG;
	
	private static final String KEY = "__xmCSVRead";
	
    /**
     * Argument labels for JMeter's function helper; the last, '#n' lines per thread, is optional.
     */
    private static final List<String> desc = new LinkedList<String>();

    private Object[] values;  // Parameter list - saved between calls to setParameters()
    
    /**
     * Gets the column values when getVariables() gives null; each such call replaces it with a new
     * map.
     */
    private Map<String, String> debugVariables;
    /**
     * Set to true once an execute call completes its try block without an exception; nothing sets
     * it back to false.
     */
    private boolean debugResult = false;

    static {
        desc.add("要读取的CSV文件");
        desc.add("*alias");
        desc.add("是否忽略首行");
        desc.add("遇到文件结束符是否再次循环");
        desc.add("遇到文件结束符是否停止线程");
        desc.add("列变量名称");
        desc.add("#每个线程使用几行(可选)");
    }
    
    public RalneRenCSVReadSplitByUser(){
    	this.DEBUG = false;
    }
    
    public RalneRenCSVReadSplitByUser(boolean debug){
    	this.DEBUG = debug;
    	System.setProperty(RalneRenConstants.DEBUG_PROPERTY, String.valueOf(debug));
    }
    
    /**
     * Start row for this container: the users UserAllocationUtil places in earlier containers,
     * times linesPerUser when that is positive. For example, 10 earlier users at 3 lines each
     * start at row 30. Returns 0 if a property is missing outside debug mode. In debug mode a
     * value that is still missing makes parseInt throw NumberFormatException, which the catch-all
     * in execute logs.
     */
    private int getUsersInPrevDockers(int linesPerUser) {
    	String dockerStr = System.getProperty("dockerNum");
    	String userPerContainerStr = System.getProperty("userNumPerContainer");
		if(dockerStr == null){
			if(!DEBUG){
				log.error("failed to obtain dockerNum from system properties.");
				return 0;
			}else{
				dockerStr = System.getProperty(Thread.currentThread().getName() + "_dockerNum");
			}
		}
		
		if(userPerContainerStr == null){
			if(!DEBUG){
				log.error("failed to obtain user per container config from system properties.");
				return 0;
			}else{
				userPerContainerStr = System.getProperty(Thread.currentThread().getName() + "_userNumPerContainer");
			}
		}
		
		int dockerNum = Integer.parseInt(dockerStr);
		int userPerContainer = Integer.parseInt(userPerContainerStr);
		
		log.info("docker: {}, userPerDocker: {}", dockerNum, userPerContainer);
		int users = UserAllocationUtil.getUsersInPrevDockers(dockerNum, userPerContainer);
		
		if(linesPerUser > 0)
			users *= linesPerUser;
		
		return users;
	}
    
    /**
     * Returns the row count for this container: userNum times linesPerUser when that is positive.
     * It returns -1, meaning no limit, when userNum is missing.
     */
    private int getUsersInCurDocker(int linesPerUser){
    	int users = -1;
    	String userStr = System.getProperty("userNum");
    	if(userStr == null){
    		if(DEBUG){
    			userStr = System.getProperty(Thread.currentThread().getName() + "_userNum");
    		}
    	}
    	if(userStr != null){
    		users = Integer.parseInt(userStr);
    		if(linesPerUser > 0)
    			users *= linesPerUser;
    	}
    	
    	return users;
    }
    
    /**
     * Returns {start row, row count} when several thread groups share the test. threadgroupIndex
     * counts from 1 and is passed to UserAllocationUtil counting from 0. Both values are
     * multiplied by linesPerUser when it is positive. Outside debug mode, any missing property
     * yields {0, -1}.
     */
    private int[] getTGUsersInPrevAndCurDockers(int threadgroupIndex, List<ThreadGroupUser> groupUsers, int linesPerUser){
    	String dockerStr = System.getProperty("dockerNum");
    	String userPerContainerStr = System.getProperty("userNumPerContainer");
		if(dockerStr == null){
			if(!DEBUG){
				log.error("failed to obtain dockerNum from system properties.");
				return new int[]{0, -1};
			}else{
				dockerStr = System.getProperty(Thread.currentThread().getName() + "_dockerNum");
			}
		}
		
		if(userPerContainerStr == null){
			if(!DEBUG){
				log.error("failed to obtain user per container config from system properties.");
				return new int[]{0, -1};
			}else{
				userPerContainerStr = System.getProperty(Thread.currentThread().getName() + "_userNumPerContainer");
			}
		}
		
		int dockerNum = Integer.parseInt(dockerStr);
		int userPerContainer = Integer.parseInt(userPerContainerStr);
		
		log.info("docker: {}, userPerDocker: {}", dockerNum, userPerContainer);
		
    	String totalUserStr = System.getProperty("totalUserNum");
    	if(totalUserStr == null){
			if(!DEBUG){
				log.error("failed to obtain total user num from system properties.");
				return new int[]{0, -1};
			}else{
				totalUserStr = System.getProperty(Thread.currentThread().getName() + "_totalUserNum");
			}
		}
    	int totalUserNum = Integer.parseInt(totalUserStr);
    	
    	String tgs = System.getProperty("origTgUsers");
    	if(tgs == null){
			if(!DEBUG){
				log.error("failed to obtain thread group users from system properties.");
				return new int[]{0, -1};
			}else{
				tgs = System.getProperty(Thread.currentThread().getName() + "_origTgUsers");
			}
		}
    	
    	int[] result = UserAllocationUtil.getTGUsersInPrvAndCurrentDockers(totalUserNum, threadgroupIndex - 1, groupUsers, dockerNum, userPerContainer);
    	if(linesPerUser > 0){
    		result[0] *= linesPerUser;
    		result[1] *= linesPerUser;
    	}
    	return result;
    }
    
    @Override
    public String execute(SampleResult previousResult, Sampler currentSampler) throws InvalidVariableException {
    	int startingRow = 0;
    	int rows = -1;
    	
    	int threadIndex = -1;
    	int threadgroupIndex= -1;
    	// JMeter names threads "<group name> <group>-<thread>", so "Thread Group 1-3" gives group
    	// 1 and thread 3; both numbers count from 1.
    	String threadName = Thread.currentThread().getName();
		int index = threadName.lastIndexOf(" ");
		if(index > -1){
			String str = threadName.substring(index + 1);
			String[] segs = str.split("-");
			if(segs.length == 2){
				try{
					threadgroupIndex = Integer.parseInt(segs[0]);
					threadIndex = Integer.parseInt(segs[1]);
				}catch(NumberFormatException e){
					// Not numbers: the index left at -1 is rejected below.
				}
			}
		}
		
		// A missing, non-numeric or non-positive number ends the call with an empty result before
		// any argument is read.
		if(threadgroupIndex <= 0){
			log.error("failed to obtain thread group info.");
			return "";
		}
		
		if(threadIndex <= 0){
			log.error("failed to obtain thread info.");
			return "";
		}
		
		//distribution across containers only applies when a test id is set
    	String testId = System.getProperty("testId");
    	if(testId == null){
			if(DEBUG){
				testId = System.getProperty(Thread.currentThread().getName() + "_testId");
			}
		}
    	
    	String fileName = ((CompoundVariable) values[0]).execute().trim();
        
        try{
        	// One argument means fetch the next row; more means the opening call.
        	if(values.length == 1){
        		String[] colValues = null;
        		int linesPerThread = RalneRenFileWrapperHandler.getLinesPerThread(fileName);
	        	// A negative value reads the next row from the shared sequence; otherwise the call
	        	// includes this thread's index.
	        	if(linesPerThread < 0){
	        		colValues = RalneRenFileWrapperHandler.getColumns(fileName);
	        	}else{//deal with multiple-thread
	        		colValues = RalneRenFileWrapperHandler.getColumns(fileName, threadIndex);
	        	}
	        	
	        	JMeterVariables vars = this.getVariables();
	        	
	        	Map<Integer, String> columnVariables = RalneRenFileWrapperHandler.getColumnVariables(fileName);
	        	// Having more column variables than values in the row is an error; extra row
	        	// values are ignored.
	        	if(colValues != null && colValues.length < columnVariables.size()){
	        		throw new InvalidVariableException (MessageFormat.format("Detected more column variables in function than actual columns in file {0}.", fileName));
	        	}
	        		
	        	if(vars != null){
	        		// A null row means end of file: the row's variables are removed and the thread
	        		// is stopped by an exception that the catch below rethrows.
	        		if(colValues == null){
	        			Iterator<String> varIter = columnVariables.values().iterator();
	        			while(varIter.hasNext()){
	        				vars.remove(varIter.next());
	        			}
	        			String msg = MessageFormat.format("Reach the EOF for file {0}. Will exit the thread.", fileName);
	        			log.error(msg);
	        			throw new JMeterStopThreadException(msg);
	        		}else{
	        			for(int i = 0; i < colValues.length; i ++){
	            			if(columnVariables.containsKey(i))
	            				vars.put(columnVariables.get(i), colValues[i]);
	        			}
	        		}
	        	}else{
	        		// No thread variables are available, so values go to debugVariables for
	        		// getDebugVariables to return.
	        		debugVariables = new HashMap<String, String>();
	        		
	        		if(colValues == null){
	        			System.out.println("!!remove variables");
	        			Iterator<String> varIter = columnVariables.values().iterator();
	        			while(varIter.hasNext()){
	        				debugVariables.remove(varIter.next());
	        			}
	        		}else{
	        			for(int i = 0; i < colValues.length; i ++){
	            			if(columnVariables.containsKey(i))
	            				debugVariables.put(columnVariables.get(i), colValues[i]);
	        			}
	        		}
	        	}
        	}else{
	        	String alias = ((CompoundVariable) values[1]).execute().trim();
	        	if(!alias.startsWith("*")){
		        	throw new InvalidVariableException("Invalid alias name.");
		        }
	        	
	            boolean ignoreFirstLine = Boolean.parseBoolean(((CompoundVariable) values[2]).execute().trim());
	            
	            String recycleStr = ((CompoundVariable) values[3]).execute().trim();
		        boolean recycleOnEOF = true;
		        // An empty argument defaults to true; any text other than "true" (ignoring case)
		        // gives false.
		        if(!recycleStr.isEmpty()){
		        	recycleOnEOF = Boolean.parseBoolean(recycleStr);
		        }
		        
		        boolean stopThreadOnEOF = Boolean.parseBoolean(((CompoundVariable) values[4]).execute().trim());
		        
		        //parse columns
		        Map<Integer, String> columnVariables = new HashMap<Integer, String>();
		        // Arguments from position 5 up to, but not including, the last one are column
		        // names for columns 0, 1, and so on; the last argument is handled below.
		        for(int i = 5; i < values.length - 1; i ++){
		        	String varName = ((CompoundVariable) values[i]).execute().trim();
		        	if(varName == null || varName.isEmpty()){
		        		throw new InvalidVariableException("Invalid column variables.");
		        	}
		        	columnVariables.put(i - 5, varName);
		        }
		        
		        int linesPerThread = -1;
		        
		        // The last argument is either '#n' lines per thread or one more column name; with
		        // 7 arguments and no '#', it becomes column 7 - 6 = 1.
		        String paramVal = ((CompoundVariable) values[values.length - 1]).execute().trim();
		        if(paramVal.startsWith("#")){
		        	try{
		        		linesPerThread = Integer.parseInt(paramVal.substring(1));
		        		if(rows > 0)
		        			rows *= linesPerThread;
		        	}catch(NumberFormatException e){
		        		// This also catches a bare '#', whose empty remainder fails parseInt.
		        		throw new InvalidVariableException("Invalid thread allocated line number.");
		        	}
		        }else{
		        	columnVariables.put(values.length -6, paramVal);
		        }
		        
		        // Exactly 6 arguments ending in '#n' leave no column name, so that case is
		        // rejected here.
		        if(columnVariables.isEmpty()){
	        		throw new InvalidVariableException("Invalid column variables.");
	        	}
		        
		        //parse distribution parameters
		        if(testId != null){
		        	// If no JSON is found, the list stays empty and is treated as a single thread
		        	// group.
		        	List<ThreadGroupUser> groupUsers = new ArrayList<ThreadGroupUser>();
		    		String tgs = System.getProperty("origTgUsers");
		    		if(tgs == null){
		    			if(DEBUG){
		    				tgs = System.getProperty(Thread.currentThread().getName() + "_origTgUsers");
		    			}else{
		    				log.error("failed to obtain thread group users from system properties.");
		    			}
		    		}
		    		
		    		if(tgs != null && tgs.length() > 0){
		    			// json-lib converts the JSON array text into ThreadGroupUser beans.
		    			groupUsers = (List) JSONArray.toCollection(JSONArray.fromObject(tgs), ThreadGroupUser.class);
		    		}
		    		
		    		// With one thread group or none, the slice is users per container; with
		    		// several, UserAllocationUtil computes it for this thread's group.
		    		boolean multiThreadGroups = groupUsers.size() > 1;
		    		if(!multiThreadGroups){
		    			startingRow = getUsersInPrevDockers(linesPerThread);
			        	rows = getUsersInCurDocker(linesPerThread);
		    		}else{
		    			int[] users = getTGUsersInPrevAndCurDockers(threadgroupIndex, groupUsers, linesPerThread);
		    			startingRow = users[0];
		    			rows = users[1];
		    		}
		        }
		        
	        	// Without a testId, startingRow stays 0 and rows stays -1; linesPerThread is -1
	        	// unless a '#n' argument set it.
	        	RalneRenFileWrapperHandler.open(fileName, alias,startingRow, rows,ignoreFirstLine, recycleOnEOF, stopThreadOnEOF, linesPerThread, columnVariables);
        	}
        	
        	debugResult = true;
        }catch(InvalidVariableException e){
        	log.error(e.getMessage());
        	throw e;
        }catch(RalneRenFileWrapperHandler.RalneRenCSVReadException e){
        	log.error(e.getMessage());
        }catch (JMeterStopThreadException e) {
        	throw e;
        }catch(Exception e){
        	log.error(e.getMessage());
        }
        
        // Always returns an empty string; the function works through variables, not through its
        // substituted text.
        return "";
    }
    
    @Override
    public List<String> getArgumentDesc() {
        return desc;
    }

    @Override
    public String getReferenceKey() {
        return KEY;
    }

    @Override
    public void setParameters(Collection<CompoundVariable> parameters) throws InvalidVariableException {
        if (log.isDebugEnabled()) {
            log.debug("setParameter - Collection.size={}", parameters.size());
        }
        if(parameters.size() != 1){
        	// A single argument skips the minimum check; otherwise at least 6 are needed: file,
        	// alias, three flags and one column name.
        	checkMinParameterCount(parameters, 6);
        }
        values = parameters.toArray();
        if (log.isDebugEnabled()){
            for (int i = 0 ; i < parameters.size(); i++) {
                log.debug("i: {}", ((CompoundVariable)values[i]).execute().trim());
            }
        }

        // Clears all handler state, so the new parameter set has to be opened again before rows
        // can be read.
        RalneRenFileWrapperHandler.clearAll();
    }

	public Map<String, String> getDebugVariables() {
		return debugVariables;
	}

	public boolean getDebugResult() {
		return debugResult;
	}
}
