/*
 * Implements a JMeter function with two modes that share one argument layout. Given seven or more
 * arguments, it checks them and registers the CSV file with RalneRenFileWrapperHandler, along with
 * the start row and row count for this container. Given only the file name, it takes the next row
 * from the handler and copies its columns into the thread's variables. calculateRange computes the
 * row window from the container number in the dockerNum system property; without that property the
 * window starts at row 0. Each setParameters call clears all handler state, so the reads depend on
 * an opening call made after the latest setParameters.
 */
package net.ralneren.hide;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.ralneren.utils.RalneRenConstants;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RalneRenCSVReadSplitByRow extends AbstractFunction {
	private static final Logger log = LoggerFactory.getLogger(RalneRenCSVReadSplitByRow.class);
	
	/**
	 * When true, a missing system property is looked up again under the current thread name
	 * followed by an underscore, e.g. "<thread>_dockerNum".
	 */
	private final boolean DEBUG;
	
	private static final String KEY = "__xmCSVReadByRow";
	
    /**
     * Argument labels shown by JMeter's function helper, listed in the order execute reads the
     * arguments.
     */
    private static final List<String> desc = new LinkedList<String>();

    private Object[] values;  // Parameter list - saved between calls to setParameters()
    
    /**
     * Gets the column values instead of JMeter variables when getVariables() gives null; each such
     * call replaces it with a new map.
     */
    private Map<String, String> debugVariables;
    /**
     * Set to true the first time an execute call completes its try block without an exception;
     * nothing sets it back to false.
     */
    private boolean debugResult = false;

    static {
        desc.add("要读取的CSV文件");
        desc.add("*alias");
        desc.add("是否忽略首行");
        desc.add("遇到文件结束符是否再次循环");
        desc.add("遇到文件结束符是否停止线程");
        desc.add("列变量名称");
        desc.add("#每台压力机使用几行");
    }
    
    public RalneRenCSVReadSplitByRow(){
    	this.DEBUG = false;
    }
    
    public RalneRenCSVReadSplitByRow(boolean debug){
    	// The system property is JVM-wide, so the flag is visible outside this instance.
    	this.DEBUG = debug;
    	System.setProperty(RalneRenConstants.DEBUG_PROPERTY, String.valueOf(debug));
    }
    
    @Override
    public List<String> getArgumentDesc() {
        return desc;
    }
    
    /**
     * Returns {start row, row count} for container dockerNum, counted from 0, using the '#n'
     * arguments from rowRangeParamInd onward. A single '#n' gives every container n rows, so '#10'
     * with dockerNum 2 yields {20, 10}. With several values, container k starts after the sum of
     * the first k values and reads value k, and a short list repeats its last value. For
     * '#5','#8','#3', dockerNum 1 gives {5, 8} and dockerNum 4 gives {5+8+3+3, 3} = {19, 3}.
     */
    public int[] calculateRange(int rowRangeParamInd, int dockerNum) throws InvalidVariableException {
    	int prevRows = 0;
    	int[] range = new int[2];
    	
    	try{
    		// Every argument after the first '#' must also start with '#', so a column name placed
    		// after a range is rejected.
    		for(int i = rowRangeParamInd; i < values.length; i ++){
    			if(!((CompoundVariable)values[i]).execute().startsWith("#")){
    				throw new InvalidVariableException("Row range parameters must start with '#'.");
    			}
    		}
    		
    		if(rowRangeParamInd == values.length -1){
    			//one row range for all the containers
    			String rangeStr = ((CompoundVariable)values[rowRangeParamInd]).execute().trim();
    			int rowRange = Integer.parseInt(rangeStr.substring(1));
    			prevRows += dockerNum * rowRange;
    			range[0] = prevRows;
    			range[1] = rowRange;
    		}else{
    			//use each row range parameter for single container, therefore the number of range parameter should be no more than dockerNum
    			int countedDockers = 0;
    			int size = dockerNum;
    			boolean omitted = false;
    			// When there are fewer range values than dockerNum, only those values are summed,
    			// and the last one is repeated for the remaining earlier containers.
    			if(values.length - rowRangeParamInd < dockerNum){
    				size = values.length - rowRangeParamInd;
    				omitted = true;
    			}
    			
    			int rowRange = 0;
    			for(int i = rowRangeParamInd; i < size + rowRangeParamInd; i ++){
    				String rangeStr = ((CompoundVariable)values[i]).execute().trim();
	    			rowRange = Integer.parseInt(rangeStr.substring(1));
	    			prevRows += rowRange;
	    			
	    			countedDockers ++;
    			}
    			
    			
    			if(omitted){
    				prevRows += rowRange * (dockerNum - countedDockers);
    			}
    			
    			range[0] = prevRows;
    			// If no value exists at position dockerNum, this container reuses the last value;
    			// otherwise it takes its own value, which is not added to the start.
    			if(values.length - rowRangeParamInd <= dockerNum){
    				range[1] = rowRange;
    			}else{
    				String val = ((CompoundVariable)values[dockerNum + rowRangeParamInd]).execute();
    				range[1] = Integer.parseInt(val.substring(1));
    			}
    		}
    		
    		return range;
    	}catch(NumberFormatException e){
    		throw new InvalidVariableException("Invalid row range parameters.");
    	}
    }
    
    @Override
    public String execute(SampleResult previousResult, Sampler currentSampler) throws InvalidVariableException {
    	boolean standalone = false;
    	int dockerNum = -1;
    	String dockerStr = System.getProperty("dockerNum");
    	if(dockerStr == null){
    		if(DEBUG){
    			dockerStr = System.getProperty(Thread.currentThread().getName() + "_dockerNum");
    		}
    	}
    	if(dockerStr == null){
    		//standalone
    		standalone = true;
    	}else{
    		// This runs before the try block, so a non-numeric value throws NumberFormatException
    		// to the caller without being logged.
    		dockerNum = Integer.parseInt(dockerStr);
    	}
    	
        String fileName = ((CompoundVariable) values[0]).execute().trim();
        
        try{
        	// More than one argument means the opening call; exactly one argument means fetch the
        	// next row.
        	if(values.length != 1){
		        String alias = ((CompoundVariable) values[1]).execute().trim();
		        if(!alias.startsWith("*")){
		        	throw new InvalidVariableException("Invalid alias name.");
		        }
		        boolean ignoreFirstLine = Boolean.parseBoolean(((CompoundVariable) values[2]).execute().trim());
		        
		        String recycleStr = ((CompoundVariable) values[3]).execute().trim();
		        // An empty argument defaults to true; any other text except "true" (ignoring case)
		        // gives false.
		        boolean recycleOnEOF = true;
		        if(!recycleStr.isEmpty()){
		        	recycleOnEOF = Boolean.parseBoolean(recycleStr);
		        }
		        
		        boolean stopThreadOnEOF = Boolean.parseBoolean(((CompoundVariable) values[4]).execute().trim());
		        
		        Map<Integer, String> columnVariables = new HashMap<Integer, String>();
		        int i;
		        // Column names start at argument 5 and map to file columns from 0; the first
		        // argument starting with '#' ends the list and marks where the ranges begin.
		        for(i = 5; i < values.length; i ++){
		        	String varName = ((CompoundVariable) values[i]).execute().trim();
		        	if(varName == null || varName.isEmpty()){
		        		throw new InvalidVariableException("Invalid column variables.");
		        	}
		        	if(varName.startsWith("#")){
		        		break;
		        	}
		        	columnVariables.put(i - 5, varName);
		        }
		        
		        // Running out of arguments without finding a '#' leaves no row range.
		        if(i >= values.length){
		        	throw new InvalidVariableException("Row range parameters are not assigned.");
		        }
		        
		        //parse distribution parameters
		        int[] range = {0, -1};
		        if(!standalone){
		        	range = calculateRange(i, dockerNum);
		        }
		        
		        RalneRenFileWrapperHandler.open(fileName, alias, range[0], range[1], ignoreFirstLine, recycleOnEOF, stopThreadOnEOF, -1, columnVariables);
        	}else{
        		// A null row is treated as end of file.
        		String[] colValues = RalneRenFileWrapperHandler.getColumns(fileName);
        		
        		JMeterVariables vars = this.getVariables();
        		
        		Map<Integer, String> columnVariables = RalneRenFileWrapperHandler.getColumnVariables(fileName);
        		
        		
        		// Having more column variables than values in the row is an error; extra row
        		// values with no variable are ignored.
        		if(colValues != null && colValues.length < columnVariables.size()){
	        		throw new InvalidVariableException (MessageFormat.format("Detected more column variables in function than actual columns in file {0}.", fileName));
	        	}
        		
        		if(vars != null){
	        		// Removes this row's variables, then stops the thread through
	        		// JMeterStopThreadException, which the catch below rethrows.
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
        
        // Always returns an empty string; the function acts on variables, not on the text it
        // substitutes.
        return "";
    }

    @Override
    public void setParameters(Collection<CompoundVariable> parameters) throws InvalidVariableException {
        if (log.isDebugEnabled()) {
            log.debug("setParameter - Collection.size={}", parameters.size());
        }
        // A single argument skips the minimum check; any other count needs at least 7: file,
        // alias, three flags, one column name and one '#' range.
        if(parameters.size() != 1){
        	checkMinParameterCount(parameters, 7);
        }
        values = parameters.toArray();
        if (log.isDebugEnabled()){
            for (int i = 0 ; i < parameters.size(); i++) {
                log.debug("i: {}", ((CompoundVariable)values[i]).execute());
            }
        }
        
        // Clears all handler state, so each new parameter set has to be opened again before rows
        // can be read.
        RalneRenFileWrapperHandler.clearAll();
    }

    /** {@inheritDoc} */
    @Override
    public String getReferenceKey() {
        return KEY;
    }

	public Map<String, String> getDebugVariables() {
		return debugVariables;
	}

	public boolean getDebugResult() {
		return debugResult;
	}
}
