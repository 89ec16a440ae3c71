/*
 * Assembles a server from a Container. The constructors fill in defaults and build a
 * ContainerProcessor, and a ProcessorServer drives that processor. process and stop only delegate
 * to the ProcessorServer.
 */
package org.simpleframework.http.core;

import java.io.IOException;

import org.simpleframework.transport.Processor;
import org.simpleframework.transport.ProcessorServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.Socket;
import org.simpleframework.util.buffer.Allocator;
import org.simpleframework.util.buffer.FileAllocator;

public class ContainerServer implements Server {

   /**
    * These are public, mutable statics read when the shorter constructors run, so changing them
    * affects only servers built afterwards.
    */
   public static int DEFAULT_THREADS = 10 * 1024;
   public static int DEFAULT_SELECTOR = 32;
   
   private final Processor processor;
   private final Server server;

   public ContainerServer(Container container) throws IOException {
      this(container, DEFAULT_THREADS);
   }

   public ContainerServer(Container container, int count) throws IOException {
      this(container, count, DEFAULT_SELECTOR);
   }

   public ContainerServer(Container container, int count, int select) throws IOException {
      // A FileAllocator is created when no allocator is supplied.
      this(container, new FileAllocator(), count, select);
   }

   public ContainerServer(Container container, Allocator allocator) throws IOException {
      this(container, allocator, DEFAULT_THREADS);
   }

   public ContainerServer(Container container, Allocator allocator, int count) throws IOException {
      this(container, allocator, count, DEFAULT_SELECTOR);
   }

   public ContainerServer(Container container, Allocator allocator, int count, int select) throws IOException {
      this.processor = new ContainerProcessor(container, allocator, count, select);
      // The same count goes to both the processor and the ProcessorServer.
      this.server = new ProcessorServer(processor,count);
   }
   
   @Override
   public void process(Socket socket) throws IOException {
      this.server.process(socket);
     
   }

   @Override
   public void stop() throws IOException {
      this.server.stop(); 
   }
}
