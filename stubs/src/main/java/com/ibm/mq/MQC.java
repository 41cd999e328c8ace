// Stand-in for the IBM MQ client's MQC constants, which can't be had here: CMQC's values and the
// transport names that ReadMQMessage puts into MQEnvironment.properties.
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public interface MQC extends CMQC
{
	String TRANSPORT_PROPERTY = "transport";
	String TRANSPORT_MQSERIES = "MQSeries";
	String TRANSPORT_MQSERIES_CLIENT = "MQSeries Client";
}
