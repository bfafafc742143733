/*
 * Receives Binder callbacks through IServiceCallback.Stub and hands them to MainActivity. Incoming
 * calls may arrive on a thread other than the main one, so most methods capture their arguments in
 * a Runnable and post it to activity.handler, where a single activity method does the view work.
 * Because most tasks share that handler, they run one after another in the order they were posted.
 * A few calls take other routes: onGreeting and onCheckedActions use runOnUiThread, while
 * onRegionPolygons and setTaxometerId change activity fields directly on the calling thread.
 * Several multi-step updates go to separate Runnable classes, which reach the activity through
 * this callback's activity field.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;

import java.util.List;
import java.util.TimerTask;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.BonusAccount;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.Order;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client158_Anjivoditelskiyterminal.taxometr.TaxometrResult;

class ServiceCallback extends IServiceCallback.Stub {

	/**
	 * Counts down on a button label. Each timer tick posts a task to the button's own queue, and
	 * that task writes the current value in brackets and then decrements it, so the ticks show
	 * [60], [59] and so on.
	 */
	class ButtonTimerTask extends TimerTask {
		/**
		 * This value is read and decremented only inside the posted task, so it changes on the
		 * thread that runs the button's queue, not on the timer thread.
		 */
		Integer secondsLeft = 60;
		final Button button;

		public ButtonTimerTask(Button button) {
			this.button = button;
		}

		@Override
		public void run() {

			button.post(new Runnable() {
				@Override
				public void run() {
					button.setText("[" + secondsLeft-- + "]");
				}
			});
		}
	}

	/**
	 * This is the screen that every forwarded call acts on. Its handler is the queue most tasks
	 * are posted to, and the separate Runnable classes reach the screen through this field.
	 */
	final MainActivity activity;

	@Override
	public void onSecondsLeft(int seconds) {
		// The lambda captures this call's seconds, so each posted task shows the value it was
		// called with.
		Runnable r = () -> activity.updateSecondsLeft(seconds);
		// post appends the task to the handler's queue and returns at once, so the service call
		// does not wait for the screen to update.
		activity.handler.post(r);
	}

	/**
	 * super() builds the Binder stub before the activity is stored; the field is final and is set
	 * only here.
	 */
	ServiceCallback(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onAmount(String label, double amount) {
		Runnable r = () -> activity.showAmount(label, amount);
		// label and amount travel together in one task and reach showAmount in the same call.
		activity.handler.post(r);
	}

	@Override
	public void onGreeting(String hello, boolean b) throws RemoteException {
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise. The activity method takes the flag before the text.
		Runnable r = () -> { activity.showGreeting(b, hello); };
		activity.runOnUiThread(r);
	}

	/**
	 * The name change is ignored and nothing reaches the activity.
	 */
	@Override
	public void onNameChanged(String name) throws RemoteException {
	}

	@Override
	public void onDriverStatus(String name, boolean hasOrder) throws RemoteException {
		// The arguments are handed over in reverse order: the flag first, then the name.
		Runnable r = () -> activity.updateDriverStatus(hasOrder, name);
		activity.handler.post(r);
	}

	@Override
	public void onOrderCompleted(boolean paid) {
		// A dedicated Runnable clears the order and shows the payment message when paid is true.
		Runnable r = new OrderCompletedRunnable(this, paid);
		activity.handler.post(r);
	}

	@Override
	public void onStateChanged(int state) throws RemoteException {
		Runnable r = () -> {
			activity.setState(state);
		};
		activity.handler.post(r);
	}
	
	@Override
	public void onPaymentInfo(String s, double amount, String text) {
		// showPaymentInfo takes the text first, then s and amount.
		Runnable r = () -> activity.showPaymentInfo(text, s, amount);
		activity.handler.post(r);
	}
	
	@Override
	public void onAmountWithCode(String s, double amount, int code) {
		Runnable r = () -> activity.showAmountWithCode(s, amount, code);
		activity.handler.post(r);
	}
	
	@Override
	public void onCountMessage(String text, int count) {
		Runnable r = () -> activity.showCountMessage(text, count);
		activity.handler.post(r);
	}

	@Override
	public void onServerMessage(String msg) throws RemoteException {
		Runnable r = () -> activity.showServerMessage(msg);
		activity.handler.post(r);
	}
	
	@Override
	public void onGlobalExtras(final List<GlobalExtra> extraList)throws RemoteException {
	    Runnable r = () -> activity.setGlobalExtras(extraList);
	    activity.handler.post(r);
	}

	@Override
	public void onShiftState(int state) throws RemoteException {
		Runnable r = () -> activity.setShiftState(state);
		activity.handler.post(r);
	}

	@Override
	public void onRegistered() throws RemoteException {
		Runnable r = () -> activity.handleRegistered();
		activity.handler.post(r);		
	}

	@Override
	public void unregister() throws RemoteException {
		Runnable r = () -> activity.handleUnregister();
		activity.handler.post(r);
	}

	@Override
	public void onStatusText(String msg) throws RemoteException {
		Runnable r = () -> { };
		activity.handler.post(r);
	}

	@Override
	public void onQueuePosition(int position) {
		Runnable r = () -> activity.setQueuePosition(position);
		activity.handler.post(r);
	}
	@Override
	public void onConnectionLost() throws RemoteException {
		Runnable r = () -> activity.showConnectionLost();
		activity.handler.post(r);
	}

	@Override
	public void onShowLoginDialog() throws RemoteException {
		Log.d("taxidriver", "Показываем диалог логина");
		Runnable r = () -> activity.showLoginDialog();
		// The login dialog opens from the handler thread, after the log line written here.
		activity.handler.post(r);
	}

	@Override
	public void onOrderStarted(Order order) throws RemoteException {
		Runnable r = () -> activity.startOrder(order);
		activity.handler.post(r);
	}

	@Override
	public void onOrderOffered(Order order) {
		Runnable r = () -> activity.showOrderOffer(order);
		activity.handler.post(r);
	}

	@Override
	public void onOrderUpdated(Order order, boolean notify) throws RemoteException {
		Runnable r = () -> activity.updateOrder(order, notify);
		activity.handler.post(r);
	}

	@Override
	public void onOrderAccepted(Order order) {
		Runnable r = () -> activity.acceptOrder(order);
		activity.handler.post(r);
	}
	@Override
	public void onOrderRejected(Order order) {
		Runnable r = () -> activity.rejectOrder(order);
		activity.handler.post(r);
	}
	@Override
	public void onTimesWithResult(int t, int n, int res) throws RemoteException {
		// Both times are multiplied by 1000 before being passed, so t = 5 reaches setTimes as
		// 5000; res passes unchanged.
		Runnable r = () -> activity.setTimes(t * 1000, n * 1000, res);
		activity.handler.post(r);
	}
	@Override
	public void onPreorderAccepted(Order order) throws RemoteException {
		// This log runs on the calling thread before posting, so a null order or a null source
		// throws here and nothing is posted.
		Log.d("taxidriver", "Принят предварительный заказ в активити: " + order.getId() + " " + order.getSource().toString());
		Runnable r = () -> {
			activity.addPreorder(order);
		};
		activity.handler.post(r);
		Log.d("taxidriver", "Обработчик с предварительным отправлен");
	}

	@Override
	public void onWaitTimes(int t, int n) throws RemoteException {
		Runnable r = () -> {
			// This uses the same factor of 1000 as onTimesWithResult, so n = 30 becomes 30000.
			activity.setWaitTimes(t * 1000, n * 1000);
		};
		activity.handler.post(r);
	}

	@Override
	public void onCurrentOrder(Order order) throws RemoteException {
		// ApplyOrderRunnable sets the current and last order and refreshes the order view and
		// indicator in one task.
		activity.handler.post(new ApplyOrderRunnable(this, order));
	}

	@Override
	public void onOrderInfo(Order order) throws RemoteException {
		Runnable r = () -> activity.showOrderInfo(order);
		activity.handler.post(r);
	}
	
	@Override
	public void onOrderDetails(Order order) throws RemoteException {
		Log.d("taxidriver", "Получены детали заказа в активити");
		Runnable r = () -> activity.showOrderDetails(order);
		activity.handler.post(r);
	}

	/**
	 * The delay is passed unscaled, unlike the times in onTimesWithResult and onWaitTimes.
	 */
	@Override
	public void onButtonTimer(int delaySeconds) {
		Runnable r = () -> activity.startButtonTimer(delaySeconds);
		activity.handler.post(r);
	}

	@Override
	public void onCurrentOrdersRequested() throws RemoteException {
		// This anonymous Runnable does the same job as the lambdas above: it posts one activity
		// call to the handler.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.showCurrentOrders();
			}
		});
	}
	
	@Override
	public void onTextResource(int resId) throws RemoteException {
		activity.handler.post(new Runnable() {
			
			@Override
			public void run() {
				activity.showTextResource(resId);
				
			}
		});
	}

	@Override
	public void onAlert(String msg) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.showAlert(msg);						
			}
		});		
	}

	@Override
	public void onTaxometrChanged(int taxometr) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.setTaxometr(taxometr);
			}

		});
	}

	@Override
	public void onCounterChanged(int count) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.setCounter(count);
			}
		});
	}

	@Override
	public void onAvailabilityChanged(boolean available) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.setAvailable(available);
			}
		});		
	}

	@Override
	public void onRegionPolygons(List<RegionPolygon> polygons) throws RemoteException {
		// Replaces the list contents in place on the calling thread, without going through the
		// handler. Clearing first means the list ends up holding exactly polygons, and an empty
		// list leaves it empty.
		activity.regionPolygons.clear(); 
		activity.regionPolygons.addAll(polygons);		
	}

	@Override
	public void onRefreshRequested() throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.refresh();
			}
		});
	}

	@Override
	public void onBonusAccountChanged(BonusAccount account) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				// This only logs the balance. getBalance runs when the task runs, so a null
				// account throws on the handler thread, not here.
				Log.d("taxidriver", "Бонус-аккаунт изменён: " + account.getBalance());
			}
		});
	}

	@Override
	public void onOrdersChanged() throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.refreshOrders();
			}
		});
	}


	@Override
	public void onReceiptGenerating() throws RemoteException {
		// The receipt dialog and its 20 s timeout are both set up inside
		// ShowReceiptProgressRunnable on the handler thread.
		activity.handler.post(new ShowReceiptProgressRunnable(this));
	}



	@Override
	public void onStatusRequested() throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.showStatus();
			}
		});
	}

	@Override
	public void onPhoneNumber(String phoneNumber) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.showPhoneNumber(phoneNumber);
			}

		});
	}

	@Override
	public void onOrderLog(String orderLogId) throws RemoteException {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.openOrderLog(orderLogId);
			}

		});		
	}

	@Override
	public void onHideOrder()  {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.hideOrder();
			}
		});
	}

	@Override
	public void setTaxometerId(int taxometerId) throws RemoteException {
		// The id is assigned directly on the calling thread rather than through the handler,
		// without waiting for tasks already queued there.
		activity.taxometerId = taxometerId;
	}

	@Override
	public void onCheckedActions(List<String> checkedActions) throws RemoteException {
		// Like onGreeting, this goes through runOnUiThread instead of activity.handler.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showCheckedActions(checkedActions);
			}
		});
	}

	@Override
	public void onPreorderCancelled(int id) throws RemoteException {
		Log.d("taxidriver", "Отменен предварительный заказ");
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.cancelPreorder(id);	
			}
		});		
	}

	@Override
	public void onPreorder(int type, int id, String preorder) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.showPreorder(type, preorder);
			}
		});				
	}

	@Override
	public void onTypedMessage(int type, String text) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
	        	// showTypedMessage takes the text before the type.
	        	activity.showTypedMessage(text, type);
			}
		});
	}

	@Override
	public void onOrderAssigned(Order order) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.assignOrder(order);
			}
		});		
	}

	@Override
	public void onRestartScheduled(int restartInSeconds) throws RemoteException {
	}

	@Override
	public void onOpoChanged(int n, int opoId) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.updateOpo(n, opoId);
			}
		});		
	}

	@Override
	public void onClientCount(int n, int client) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				activity.updateClients(n, client);
			}
		});
	}

	@Override
	public void onServiceTime(int service, int minutes, String orderLogId) throws RemoteException {
		activity.handler.post(new Runnable() {
			public void run() {
				// Opens the log identified by orderLogId, with a fixed false flag.
				activity.showOrderLog(orderLogId, false);
			}
		});
	}

	@Override
	public void onCheckedActionsUpdated(List<String> checkedActions) throws RemoteException {
		// This takes the same list type as onCheckedActions, but it goes to updateCheckedActions
		// through the handler.
		activity.handler.post(new Runnable() {
			public void run() {
				activity.updateCheckedActions(checkedActions);
			}
		});
	}

	@Override
	public void onScreenUpdate() {
		activity.handler.post(new Runnable() {
			public void run() {				
				activity.updateScreen();
			}
		});

	}

	@Override
	public void onStandingChanged(int standing) {
		activity.handler.post(new Runnable() {
			public void run() {				
				// Every standing change disables stand activation, whatever value arrives.
				activity.setStandingActivateEnabled(false);
			}
		});

	}

	@Override
	public void onPeriodChanged(int period) throws RemoteException {
		activity.handler.post(() -> activity.setPeriod(period));

	}

	@Override
	public void onPosition(String position) {
		activity.handler.post(() -> activity.showPosition(position));
	}

	@Override
	public void onRegionsLoaded() throws RemoteException {
		Log.i("taxidriver", "Новые районы загружены");
		Runnable r = () -> activity.updateRegions();
		activity.handler.post(r);
	}

	@Override
	public void onTaxometrUpdate(boolean standAvailable, float distMeters, long cost, int standTimeSec, int stopCount, String discount, float speed, int movingSeconds, int totalSeconds, boolean paused,
			String rateName, String kmPrice, String standPrice) throws RemoteException {
		// All update values are copied into the runnable's fields now, so the posted task draws
		// this update even if more updates arrive before it runs.
		Runnable r = new TaxometrUpdateRunnable(this, standAvailable, distMeters, cost, standTimeSec, stopCount, discount, speed, movingSeconds, totalSeconds, paused, rateName, kmPrice, standPrice);
		activity.handler.post(r);
	}

	@Override
	public void onTaxometrReset() throws RemoteException {
		Runnable r = () -> activity.resetTaxometr();
		activity.handler.post(r);
	}

	@Override
	public void onTimerUpdate(boolean timerRed, boolean timerPaused, boolean waitRunning, final int timerSeconds, boolean arrivalRed, final boolean arrivalRunning) throws RemoteException {
		// waitRunning is only logged. updateTimers does not receive it.
		Log.d("taxidriver", "Обновление таймера от службы: " + timerSeconds + " " + waitRunning);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				activity.updateTimers(timerRed, timerPaused, timerSeconds, arrivalRed, arrivalRunning);
			}
		};
		activity.handler.post(r);
	}

	@Override
	public void onNotice(String title, String text, boolean urgent) throws RemoteException {
		Runnable r = () -> activity.showNotice(title, text, urgent);
		activity.handler.post(r);
	}

	@Override
	public void onOrderReceived(Order order, boolean notify) {
		Runnable r = () -> activity.receiveOrder(order, notify);
		activity.handler.post(r);
	}

	@Override
	public void onSettingsChanged() throws RemoteException {
		Runnable r = () -> activity.reloadSettings();
		activity.handler.post(r);
	}

	@Override
	public void onTaxometrResult(Order order, TaxometrResult result, int code) throws RemoteException {
		// showTaxometrResult takes the result and the code before the order.
		Runnable r = () -> activity.showTaxometrResult(result, code, order);
		activity.handler.post(r);
	}

	@Override
	public void onHeaderInfo(String title, String subtitle, String details) throws RemoteException {
		Runnable r = () -> activity.showHeaderInfo(title, subtitle, details);
		activity.handler.post(r);
	}

	@Override
	public void onPreorderClosed(int id) throws RemoteException {
		Log.d("taxidriver", "Закрываем предварительный заказ");
		Runnable r = () -> activity.closePreorder(id);
		activity.handler.post(r);
	}

	@Override
	public void onOrderChanged(Order order, boolean b) throws RemoteException {
		Runnable r = () -> activity.updateOrderDetails(order);
		activity.handler.post(r);
	}

	@Override
	public void onNewOrder(int i) throws RemoteException {
		// This is logged on the calling thread before the task is posted.
		Log.d("taxidriver", "Новый заказ в " + i);
		Runnable r = () -> activity.showNewOrder(i);
		activity.handler.post(r);
	}

}
