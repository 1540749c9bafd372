/*
 * Coroutine body that executes one OkHttp request with the RegisterActivity's client and returns
 * the Response. create copies the captured activity and request into a new instance for each
 * start, and invoke runs that instance with Unit.
 */
package app.voice;

import com.obvovan.mobile.radio.cemara.RegisterActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RegisterFetchTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RegisterActivity activity;
   public final okhttp3.Request request;

   public RegisterFetchTask(final RegisterActivity activity, final okhttp3.Request request, final Continuation continuation) {
      super(2, continuation);
      this.activity = activity;
      this.request = request;
   }

   @Override
   public final Continuation create(final Object value, final Continuation continuation) {
      return new RegisterFetchTask(this.activity, this.request, continuation);
   }

   @Override
   public final Object invoke(final Object scope, final Object continuation) {
      return ((RegisterFetchTask)this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(final Object result) {
      // If the coroutine was resumed with a failure, that failure is thrown and the request is not
      // sent.
      ResultKt.throwOnFailure(result);
      try {
         // Blocking execute holds the coroutine's thread until a response or an error arrives.
         // IOException is wrapped unchecked because invokeSuspend cannot declare checked
         // exceptions.
         return this.activity.client.newCall(this.request).execute();
      } catch (final java.io.IOException e) {
         throw new java.io.UncheckedIOException(e);
      }
   }
}
