package com.milavik.de.contact.interactiveprocess;

/**
 * Marks a task that takes part in an interactive (form) process, such as SmartFormTask.
 */
public interface IInteractiveExecutable
{
}
