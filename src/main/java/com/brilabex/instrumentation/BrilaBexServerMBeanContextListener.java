package com.brilabex.instrumentation;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The bean is registered when the context starts and unregistered when it shuts down.
 */
public class BrilaBexServerMBeanContextListener implements ServletContextListener
{
    private BrilaBexServerInstrumentation _instrumentation = null;

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent arg0)
    {
        if (_instrumentation != null)
        {
            _instrumentation.unregister();
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent arg0)
    {
        // The instance is kept so that contextDestroyed can unregister it.
        _instrumentation = new BrilaBexServerInstrumentation();
    }

}
