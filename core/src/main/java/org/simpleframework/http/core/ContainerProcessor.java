/*
 * Adapts the transport layer's Processor interface to HTTP. Each incoming Transport is wrapped in
 * a TransportChannel and started on a ContainerSelector built from the container, allocator, count
 * and select values. stop shuts the selector down before closing the allocator.
 */
package org.simpleframework.http.core;

import java.io.IOException;

import org.simpleframework.transport.Processor;
import org.simpleframework.transport.Transport;
import org.simpleframework.transport.TransportChannel;
import org.simpleframework.util.buffer.Allocator;

public class ContainerProcessor implements Processor {
   
   private final Allocator allocator;
   private final Selector selector;

   

   public ContainerProcessor(Container container, Allocator allocator, 
         int count) throws IOException
   {
      // When no select value is given, 64 is used.
      this(container, allocator, count, 64);
   }

   public ContainerProcessor(Container container, Allocator allocator, 
      int count, int select) throws IOException
   {
      this.selector = new ContainerSelector(container, allocator, count, select);
      this.allocator = allocator;
   }

   public void process(Transport transport) throws IOException {
      selector.start(new TransportChannel(transport));
   }

   public void stop() throws IOException {
      selector.stop();
      allocator.close();
   }
}
