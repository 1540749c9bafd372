/*
 * Coroutine task that plays one roger beep for a generator and type. It looks up cached samples
 * for the type and, if any exist, posts UiTask kind 7 with them to the generator's handler.
 * Otherwise it looks up the static pattern table and posts UiTask kind 6 with that pattern. Every
 * exception is logged and swallowed, and the task always completes with Unit.
 */
package app.voice;

import android.os.Handler;
import android.util.Log;

import app.ui.UiTask;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RogerBeepTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final RogerBeepGenerator generator;
   public final RogerBeepType beepType;

   public RogerBeepTask(final RogerBeepGenerator generator, final RogerBeepType beepType, final Continuation continuation) {
      super(2, continuation);
      this.generator = generator;
      this.beepType = beepType;
   }

   @Override
   public final Continuation create(final Object value, final Continuation continuation) {
      return new RogerBeepTask(this.generator, this.beepType, continuation);
   }

   @Override
   public final Object invoke(final Object scope, final Object continuation) {
      ((RogerBeepTask)this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
      // The value returned by invokeSuspend is dropped. invoke always yields Unit, which
      // invokeSuspend also returns on every path.
      return Unit.INSTANCE;
   }

   @Override
   public final Object invokeSuspend(final Object result) {
      ResultKt.throwOnFailure(result);

      try {
         // The cache is keyed by beep type; a null entry means no samples were stored for this
         // type.
         final short[] samples = this.generator.cache.get(this.beepType);
         final Handler handler = this.generator.handler;
         if (samples != null) {
            // The work is posted to the generator's handler, so it runs on that handler's thread
            // and not on the coroutine's thread.
            handler.post(new UiTask(7, samples, this.generator));
         } else {
            // Nothing cached for this type: fall back to the pattern table.
            Log.w("RogerBeepGenerator", "Audio not cached, playing directly");
            final BeepDefinition pattern = RogerBeepGenerator.beepPatterns.get(this.beepType);
            // When a type has neither cached samples nor a pattern, nothing is posted and the task
            // just returns.
            if (pattern != null) {
               handler.post(new UiTask(6, this.generator, pattern));
            }
         }
      } catch (Exception e) {
         // A failure is only logged here, so the coroutine still completes normally.
         Log.e("RogerBeepGenerator", "Error playing cached beep", e);
      }

      return Unit.INSTANCE;
   }
}
