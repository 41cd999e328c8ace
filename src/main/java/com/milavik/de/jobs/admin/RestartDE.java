/*
 * Builds the definition of a one-step job whose single process step, ClearDE, runs the task class
 * ClearAndReInitDE written in Java. A loader such as JavaLoader can create this class by
 * reflection, call init with the application name and then call getJobElement, whose dom4j tree it
 * turns into an executable job.
 */
package com.milavik.de.jobs.admin;

import com.milavik.de.javajob.JavaJobBase;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RestartDE extends JavaJobBase
{
	public static final String PROCESSSTEP1="ClearDE";
	
	//job variant definitions
	
	public static final String JOBORIGIN = "netserver";
	/**
	 * The job starts at its first and only step.
	 */
	public static final String INITIALPROCESSSTEP=PROCESSSTEP1;
	
	//task definitions
	public static final String TASK_CLEARDE=com.milavik.de.tasks.admin.ClearAndReInitDE.class.getName();
	
	public static final String CODELANGUAGE_JAVA		="JVA";
	 
	public RestartDE()
	{
		super(com.milavik.de.jobs.admin.RestartDE.class.getName(), 
			JOBORIGIN,INITIALPROCESSSTEP);  
	} 
	/**
	 * Stores the application name through setApp; JavaLoader calls this before getJobElement.
	 */
	public void init(String appName)
	{   
	setApp(appName);
	}
	/*
	 * Return a job definition
	 * 
	 */
	public Element getJobElement()
	{    
		Element jobElement=null;
		Document jobDoc=null;
		Element processStepsElement=null;
		Element processStepElement=null;
		Element taskDefsElement=null;
		Element linksElement=null;
		Element processElement=null;
		
		DocumentFactory fact=DocumentFactory.getInstance();
		jobElement = createJobAndParentElements(fact);
		// The document is rooted two levels above the job element, so the caller receives that
		// root rather than the job element itself.
		jobDoc = fact.createDocument(jobElement.getParent().getParent());
		processStepsElement = createProcessSteps(fact);
		jobElement.add(processStepsElement);
		 
		linksElement = createLinks(fact, null);
		
		/*
		 * Process Step 1
		 */
		processElement = createTaskProcess(fact, RestartDE.PROCESSSTEP1);
		processStepElement=createProcessStep(fact,PROCESSSTEP1,"T","",processElement,linksElement);
		processStepsElement.add(processStepElement);
		 
		
		// This entry pairs the step name PROCESSSTEP1 with the Java task class, matching the step
		// created above.
		Element[] taskDefsArray=new Element[]
			{ 	
				createTaskDef(fact,PROCESSSTEP1,CODELANGUAGE_JAVA,"",TASK_CLEARDE)
			};
		taskDefsElement=createTaskDefsElement(fact,taskDefsArray);
		jobElement.add(taskDefsElement);
		
		return jobDoc.getRootElement();
	} 
}
