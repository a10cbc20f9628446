/*
 * Runnable that switches on kind over three untyped slots, which each case casts to its own types.
 * Kind 0 attaches a listener when a shared flag is set. Kind 1 logs non-blank text from a runner,
 * or its failure. Kind 2 runs a string task while keeping counters. Kind 3 starts work for a
 * WorkGenerationalId on a TaskExecutor, and its worker future runs a kind 5 instance inside a
 * database transaction. Kind 4 completes a future unless a flag is set, and the default branch
 * applies a worker's outcome to its spec's state and records in a BooleanValue whether it needs
 * rescheduling.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class DispatchRunnable5 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchRunnable5(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                boolean[] flags = (boolean[]) this.first;
                NwsAlertPresenter presenter = (NwsAlertPresenter) this.second;
                DispatchingConsumer3 listener = (DispatchingConsumer3) this.third;
                // The flag is read when the task runs, not when it is built, so a flag set after
                // posting still counts.
                if (flags[0]) {
                    presenter.setListener(listener);
                }
                return;
            case 1:
                StatusLogger dispatcher = (StatusLogger) this.first;
                Object textSource = this.second;
                String str = (String) this.third;
                try {
                    // The cleanup and export runners report through BodyRunner; a QSO update
                    // is an Accessor.
                    String text = textSource instanceof BodyRunner runner
                            ? runner.runAndReport()
                            : (String) ((Accessor) textSource).execute();
                    // A null result ends the task without logging anything.
                    if (text == null) {
                        return;
                    }
                    int length = text.length();
                    int i = 0;
                    // Walks the text by code point and logs the whole text at the first
                    // non-whitespace character, so empty or all-whitespace text logs nothing and "
                    // ok" is logged as " ok".
                    while (i < length) {
                        int codePoint = text.codePointAt(i);
                        if (!Character.isWhitespace(codePoint)) {
                            dispatcher.log(text);
                            return;
                        }
                        i += Character.charCount(codePoint);
                    }
                    return;
                } catch (Exception e) {
                    // The failure line is the label from third, then " failed: ", then the
                    // exception's message.
                    dispatcher.log(CodeUtils.startBuilder(str, " failed: ").append(e.getMessage()).toString());
                    return;
                } catch (LinkageError e2) {
                    dispatcher.log(CodeUtils.startBuilder(str, " failed: ").append(e2.getMessage()).toString());
                    return;
                }
            case 2:
                ObjectPair counters = (ObjectPair) this.first;
                StringTask stringTask = (StringTask) this.second;
                String str2 = (String) this.third;
                // counters.second counts tasks in flight and is lowered in the finally block,
                // while counters.first counts failures through SaturatingIncrement.
                final AtomicLong atomicLong = (AtomicLong) counters.second;
                try {
                    stringTask.process(str2);
                    return;
                } catch (RuntimeException err) {
                    ((AtomicLong) counters.first).getAndUpdate(new SaturatingIncrement());
                    return;
                } catch (LinkageError err) {
                    ((AtomicLong) counters.first).getAndUpdate(new SaturatingIncrement());
                    return;
                } finally {
                    // Runs after the return and after either catch, so each run lowers the
                    // in-flight count once, including when another Error propagates.
                    atomicLong.decrementAndGet();
                }
            case 3:
                ObjectPair holder = (ObjectPair) this.first;
                ContextHolder workerParameters = (ContextHolder) this.second;
                TaskExecutor processor = (TaskExecutor) holder.first;
                WorkGenerationalId id = workerParameters.id;
                String str3 = id.workSpecId;
                ArrayList arrayList = new ArrayList();
                WorkDatabase database = processor.database;
                final WorkSpecLookup lookup = new WorkSpecLookup(processor, arrayList, str3);
                WorkTask task = new WorkTask(6, lookup);
                // The spec is read inside a transaction; arrayList goes to the lookup and later to
                // StagingTask.
                final WorkSpec spec = (WorkSpec) database.runInTransaction(task);
                // With no spec, a warning is logged and a RadioTask for the id is posted to the
                // executor in taskExecutor.fifth.
                if (spec == null) {
                    TaggedLogger.get().warning(TaskExecutor.TAG, "Didn't find WorkSpec for id " + id);
                    ((Executor2) processor.taskExecutor.fifth).execute(new RadioTask(4, processor, id));
                    return;
                } else {
                    // Java monitors are reentrant, so taking processor.lock again inside this
                    // block does not block.
                    synchronized (processor.lock) {
                        boolean known;
                        synchronized (processor.lock) {
                            known = processor.findWorker(str3) != null;
                        }
                        // An id that already has a worker never gets a second one: a run of the
                        // same generation only joins the existing run set, and any other
                        // generation is handed to a RadioTask.
                        if (known) {
                            Set runs = (Set) processor.workRuns.get(str3);
                            final ContextHolder existing = (ContextHolder) runs.iterator().next();
                            if (existing.id.generation == id.generation) {
                                runs.add(workerParameters);
                                TaggedLogger.get().debug(TaskExecutor.TAG, "Work " + id + " is already enqueued for processing");
                            } else {
                                ((Executor2) processor.taskExecutor.fifth).execute(new RadioTask(4, processor, id));
                            }
                            return;
                        }
                        // A requested generation that differs from the stored spec's generation is
                        // not started.
                        if (spec.generation != id.generation) {
                            ((Executor2) processor.taskExecutor.fifth).execute(new RadioTask(4, processor, id));
                            return;
                        }
                        StagingTask stagingHolder = new StagingTask(processor.context, processor.configuration, processor.taskExecutor, processor, processor.database, spec, arrayList);
                        ContinuationInvoker contStarter = new ContinuationInvoker(stagingHolder);
                        // The task executor's coroutine dispatcher (the background executor's).
                        Composable interceptor = (Composable) contStarter.workTaskExecutor.second;
                        SupervisedJob job = new SupervisedJob(null);
                        Composable context = BelletoUtils.combine(interceptor, job);
                        // The work itself: run the worker (it never suspends, see ContinuationInvoker.invoke),
                        // then settle its spec's state in one transaction; the future's value says
                        // whether the work needs scheduling again (notifyJobExecuted reads it).
                        Executable queueProcessingTask = input -> {
                            AbstractStateHolder state = contStarter.runWorker();
                            BooleanValue needsReschedule = new BooleanValue();
                            contStarter.workDatabase.runInTransaction(new DispatchRunnable5(state, needsReschedule, contStarter, 5));
                            return needsReschedule.value;
                        };
                        // The lambda runs under the interceptor combined with a fresh
                        // SupervisedJob, and its Boolean result becomes the future's value.
                        WeakCancelableFuture thenApply = FutureUtils.launchFuture(new Runnable2(context, CoroutineStart.DEFAULT, queueProcessingTask, 2));
                        OperatorTaskRunnable alarmUpdate = new OperatorTaskRunnable(processor, thenApply, contStarter, 8);
                        Executor2 other = (Executor2) processor.taskExecutor.fifth;
                        // The completion listener (notifyJobExecuted) runs on the main executor.
                        thenApply.addListener(alarmUpdate, other);
                        // The worker and its run set are registered before the lock is released,
                        // under the same lock the known check above takes.
                        processor.runningWorkers.put(str3, contStarter);
                        HashSet newRuns = new HashSet();
                        newRuns.add(workerParameters);
                        processor.workRuns.put(str3, newRuns);
                    }
                    TaggedLogger.get().debug(TaskExecutor.TAG, TaskExecutor.class.getSimpleName() + ": processing " + id);
                    return;
                }
            case 4:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                ResultSetter settableFuture = (ResultSetter) this.second;
                ResultSource source = (ResultSource) this.third;
                // A set flag leaves the future untouched; otherwise the created value completes
                // it, and any Throwable from create completes it exceptionally.
                if (atomicBoolean.get()) return;
                try {
                    settableFuture.complete(source.create());
                    return;
                } catch (Throwable th) {
                    settableFuture.completeExceptionally(th);
                    return;
                }
            default:
                // Runs inside the transaction started by the kind 3 lambda; booleanRef.value
                // becomes that lambda's result, with true meaning the work is rescheduled.
                AbstractStateHolder listenableWorker = (AbstractStateHolder) this.first;
                BooleanValue booleanRef = (BooleanValue) this.second;
                ContinuationInvoker workerWrapper = (ContinuationInvoker) this.third;
                if (listenableWorker instanceof DelegateHolder) {
                    Result workerResult = ((DelegateHolder) listenableWorker).result;
                    CallsignRecordStore statusTracker = workerWrapper.statusTracker;
                    String str4 = workerWrapper.workSpecId;
                    // The state is read before the DaoQueryTask for the same id is executed, so
                    // the branches below use the earlier state.
                    CallsignRecord workInfoState = statusTracker.findCallsignRecord(str4);
                    DatabaseExecutor.execute(statusTracker.database, false, true, new DaoQueryTask(23, str4));
                    // A spec with no record gives false and applies nothing.
                    if (workInfoState == null) {
                        booleanRef.value = false;
                        return;
                    }
                    // The worker's result is applied only while the record is RUNNING.
                    if (workInfoState == CallsignRecord.RUNNING) {
                        WorkSpec workSpec2 = workerWrapper.workSpec;
                        String str5 = workerWrapper.workDescription;
                        if (workerResult instanceof SuccessResult) {
                            String str6 = WorkerWrapperUtils.TAG;
                            TaggedLogger.get().info(str6, "Worker result SUCCESS for ".concat(str5));
                            // A periodic spec is reset rather than marked SUCCEEDED, and periodic
                            // failures below take the same path.
                            if (workSpec2.isPeriodic()) {
                                workerWrapper.resetPeriodic();
                                booleanRef.value = false;
                                return;
                            }
                            // A one-time success is marked SUCCEEDED and its output data is stored
                            // for the id.
                            statusTracker.updateRecord(CallsignRecord.SUCCEEDED, str4);
                            DataMap successValue = ((SuccessResult) workerResult).outputData;
                            DatabaseExecutor.execute(statusTracker.database, false, true, new SwitchDispatcher(27, successValue, str4));
                            // Taken once, so every dependent enqueued in this loop gets the same
                            // time.
                            long now = System.currentTimeMillis();
                            DependencyStore dependencyDao = workerWrapper.dependencyDao;
                            // A dependent moves to ENQUEUED only when it is BLOCKED and the
                            // SyncQueryTask for it returns true; it is then timestamped and added
                            // to enqueuedIds.
                            for (String str7 : (List<String>) dependencyDao.getDependents(str4)) {
                                if (statusTracker.findCallsignRecord(str7) == CallsignRecord.BLOCKED && ((Boolean) DatabaseExecutor.execute(dependencyDao.database, true, false, new SyncQueryTask(3, str7))).booleanValue()) {
                                    String str8 = WorkerWrapperUtils.TAG;
                                    TaggedLogger.get().info(str8, "Setting status to enqueued for ".concat(str7));
                                    statusTracker.updateRecord(CallsignRecord.ENQUEUED, str7);
                                    statusTracker.markRecordTime(now, str7);
                                    workerWrapper.enqueuedIds.add(str7);
                                }
                            }
                            booleanRef.value = false;
                            return;
                        }
                        // A retry reschedules the work and reports true.
                        if (workerResult instanceof RetryAction) {
                            String str9 = WorkerWrapperUtils.TAG;
                            TaggedLogger.get().info(str9, "Worker result RETRY for ".concat(str5));
                            workerWrapper.reschedule(-256);
                            booleanRef.value = true;
                            return;
                        }
                        // Any result other than success or retry is handled as a failure.
                        String str10 = WorkerWrapperUtils.TAG;
                        TaggedLogger.get().info(str10, "Worker result FAILURE for ".concat(str5));
                        if (workSpec2.isPeriodic()) {
                            workerWrapper.resetPeriodic();
                            booleanRef.value = false;
                            return;
                        }
                        workerWrapper.markFailed(workerResult);
                        booleanRef.value = false;
                        return;
                    }
                    // A record that is not RUNNING but not finished is rescheduled and reports
                    // true; a finished one reports false.
                    if (!workInfoState.isFinished()) {
                        workerWrapper.reschedule(-512);
                        booleanRef.value = true;
                        return;
                    } else {
                        booleanRef.value = false;
                        return;
                    }
                }
                // A PlaceholderSubclass outcome completes the work with a FailureResult.
                if (listenableWorker instanceof PlaceholderSubclass) {
                    workerWrapper.completeWith(new FailureResult());
                    booleanRef.value = false;
                    return;
                } else if (listenableWorker instanceof IndexHolder) {
                    booleanRef.value = workerWrapper.stop(((IndexHolder) listenableWorker).index);
                    return;
                } else {
                    // Any other outcome type throws SuspendException out of run; a BooleanState
                    // stops with -256 when its flag is set and fails otherwise.
                    if (!(listenableWorker instanceof BooleanState)) {
                        throw new SuspendException();
                    }
                    if (((BooleanState) listenableWorker).flag) {
                        booleanRef.value = workerWrapper.stop(-256);
                        return;
                    } else {
                        workerWrapper.completeWith(new FailureResult());
                        booleanRef.value = false;
                        return;
                    }
                }
        }
    }
}
