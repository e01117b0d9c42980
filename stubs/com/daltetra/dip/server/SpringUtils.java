// Stand-in for the DIP platform's SpringUtils: a bean that keeps the current Spring context for static lookups.
// When that context is closed, the one that was current before it (if still open) becomes current again.
package com.daltetra.dip.server;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class SpringUtils implements ApplicationContextAware, ApplicationListener<ContextClosedEvent> {
    private static final Deque<ApplicationContext> contexts = new ConcurrentLinkedDeque<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        contexts.remove(applicationContext);
        contexts.addLast(applicationContext);
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        contexts.remove(event.getApplicationContext());
    }

    public static ApplicationContext getContext() {
        ApplicationContext context = contexts.peekLast();
        if (context == null) {
            throw new IllegalStateException("Spring context is not set up");
        }
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return getContext().getBean(clazz);
    }
}
