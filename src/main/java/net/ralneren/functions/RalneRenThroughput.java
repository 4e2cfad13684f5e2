/*
 * Implements a JMeter function that returns a target throughput converted to a per-minute figure.
 * Per-second values are multiplied by 60 and per-hour values divided by 60. When the userNum
 * system property is set, the figure is scaled by this instance's share of users. Thread-group
 * shares come from the JSON in the tgs and origTgUsers properties, and the overall share comes
 * from totalUserNum. The value is returned as text and is optionally stored in a JMeter variable.
 */
package net.ralneren.functions;

import com.alibaba.fastjson.JSONObject;
import com.ralneren.core.beans.ThreadGroupUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.ralneren.utils.RalneRenUtil;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RalneRenThroughput extends AbstractFunction {
    private static final Logger log = LoggerFactory.getLogger(RalneRenThroughput.class);

    private static final List<String> desc = new LinkedList<String>();
    private static final String KEY = "__ralnerenThroughput";

    static {
        desc.add("Target throughput"); // $NON-NLS-1$
        desc.add("Unit of time (SEC/MIN/HOUR, optional, if not specified, use MIN as default)");
        desc.add(JMeterUtils.getResString("function_name_paropt")); //$NON-NLS-1$
    }

    private Object[] values;

    @Override
    public List<String> getArgumentDesc() {
        return desc;
    }

    @Override
    public String execute(SampleResult previousResult, Sampler currentSampler) throws InvalidVariableException {
        double throughput = 0;      
        String result = null;
        String userNumStr =  System.getProperty("userNum");
        log.error("userNum: " + userNumStr);
        TimeUnit timeUnit = TimeUnit.MINUTE;
        String varName = null;
        // The second argument is a unit when it matches SEC, MIN or HOUR in any case; otherwise it
        // may only be a variable name, and with a third argument present that is an error, because
        // the third is always the variable name.
        if (values.length > 1)
        {
            String secondPara = ((CompoundVariable) values[1]).execute().trim();
            if (secondPara.equalsIgnoreCase("SEC") || secondPara.equalsIgnoreCase("MIN") || secondPara.equalsIgnoreCase("HOUR"))
            {
            	timeUnit = TimeUnit.getTimeUnit(secondPara.toUpperCase());
            }
            else 
            {
            	if (values.length > 2) {
            		throw new InvalidVariableException("The unit of time must be either SEC or MIN or HOUR");
            	} else {
            		varName = secondPara;
            	}
            }
            
            if (values.length > 2) {
            	varName = ((CompoundVariable) values[2]).execute().trim();
            }
        }
        
        // Without userNum, the result is just the converted target; for example, 2 per SEC gives
        // 120.0.
        if(userNumStr == null)
        {
            throughput = Double.parseDouble(((CompoundVariable) values[0]).execute());
            switch (timeUnit) {
            case SECOND:
            	throughput = throughput * 60;
            	break;
            case HOUR:
            	throughput = throughput / 60;
            	break;
            default:
            	break;
            }
        }
        else
        {
            int userNum = Integer.parseInt(userNumStr);
            double ratio = 1;
            
            String threadName = Thread.currentThread().getName();
            log.error("threadName: " + threadName);
            log.error("sampler: " +currentSampler);
            
            // An index of -1 means the thread name yields no thread group, so the share falls back
            // to userNum over totalUserNum; both properties must parse as ints.
            int threadgroupIndex = RalneRenUtil.getThreadGroupIndex(threadName);
            log.error("thread group index: " + threadgroupIndex);
            if (threadgroupIndex == -1) {
            	int totalUserNum = Integer.parseInt(System.getProperty("totalUserNum"));
            	log.error("totalUserNum: " + totalUserNum);
            	ratio = (double)userNum / totalUserNum;
            } else {
            	List<ThreadGroupUser> origGroupUsers = new ArrayList<ThreadGroupUser>();
            	String origTgs = System.getProperty("origTgUsers");
            	log.error("origTgs: " + origTgs);
            	if (origTgs == null) {
            		log.error("failed to obtain original thread group users from system properties.");
            	}
                // If either property is missing or empty, its list stays empty and the get below
                // throws IndexOutOfBoundsException.
                if(origTgs != null && origTgs.length() > 0) {
                	origGroupUsers = JSONObject.parseArray(origTgs, ThreadGroupUser.class);
                }
                
            	List<ThreadGroupUser> groupUsers = new ArrayList<ThreadGroupUser>();
            	String tgs = System.getProperty("tgs");
            	log.error("tgs: " + tgs);
            	if (tgs == null) {
            		log.error("failed to obtain thread group users from system properties.");
            	}
                if(tgs != null && tgs.length() > 0) {
                	groupUsers = JSONObject.parseArray(tgs, ThreadGroupUser.class);
                }
                
                // The thread-group index is 1-based, while the lists are 0-based.
                ThreadGroupUser origUser = origGroupUsers.get(threadgroupIndex - 1);
                ThreadGroupUser user = groupUsers.get(threadgroupIndex - 1);
                
                // The ratio is the current user count for this group over its original count; for
                // example, 5 of 20 gives 0.25.
                ratio = (double) user.getNumber() / origUser.getNumber();
                
                log.error(MessageFormat.format("[{2}] ratio for thread group {0} is: {1}", user.getId(), ratio, threadName));
            }
            
            double totalThroughput = Double.parseDouble(((CompoundVariable) values[0]).execute());
            
            switch (timeUnit) {
            case SECOND:
            	totalThroughput = totalThroughput * 60;
            	break;
            case HOUR:
            	totalThroughput = totalThroughput / 60;
            	break;
            default:
            	break;
            }
            
            // Example: target 10 per SEC with ratio 0.25 gives 600 * 0.25 = 150.0.
            throughput = (ratio * totalThroughput);
            
            log.error("!!throughput=" + throughput);
        }
        
        // String.valueOf on a double always yields decimal text such as "150.0".
        result = String.valueOf(throughput);
        JMeterVariables vars = getVariables();
        if (vars != null && varName != null) // vars will be null on TestPlan
        {
            vars.put(varName.trim(),result);
        }

        return result;
    }

    @Override
    public String getReferenceKey() {
        return KEY;
    }

    @Override
    public void setParameters(Collection<CompoundVariable> parameters) throws InvalidVariableException {
        checkMinParameterCount(parameters, 1);
        values = parameters.toArray();
    }
}
