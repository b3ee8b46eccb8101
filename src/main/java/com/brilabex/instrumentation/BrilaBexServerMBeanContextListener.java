package com.brilabex.instrumentation;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The bean stays registered after the context shuts down.
 */
public class BrilaBexServerMBeanContextListener implements ServletContextListener
{
    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent arg0)
    {
        // NOT DOING ANYTHING ON DESTROY
        
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent arg0)
    {
        // Registering the bean is the only effect. The instance stays reachable through the MBean
        // server.
        new BrilaBexServerInstrumentation();
    }

}
