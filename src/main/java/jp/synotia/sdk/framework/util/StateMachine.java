/*
 * Runs a hierarchical state machine that advances only when sendEvent is called; there is no loop
 * or queue. States form a tree through parent links rooted at the shared static finalState, and a
 * machine starts in finalState, whose init hook transits to the machine's initial state. The four
 * reserved negative events drive the onInit, onEnter, onExit and onFinal hooks, while any other
 * event bubbles from the current state up through its parents until a handleEvent returns true.
 * Transitions run exit hooks up to the common ancestor and enter hooks down to the target, and the
 * transiting and dispatching flags confine them to code running inside a dispatch.
 */
package jp.synotia.sdk.framework.util;

/**
 * ステートマシンをサポートするクラス.<br>
 * 以下の特徴がある<br>
 * Entry/Exitアクションやネストステートをサポートする<br>
 * 状態遷移するためのLoopを実行しない<br>
 * 状態遷移中はイベントのポストを受け付けない<br>
 */
public class StateMachine {
  /** イベント. */
  private static final int EVENT_INIT = -1;
  /**
   * The negative values are reserved: dispatchEvent routes them to lifecycle hooks instead of
   * handleEvent, so user events must use other numbers.
   */
  private static final int EVENT_EXIT = -3;
  private static final int EVENT_ENTER = -2;
  private static final int EVENT_FINAL = -4;

  /** 最上位ステート. */
  private static final State finalState = new State(null) {
    // One finalState object serves all machines; getStateMachine here returns whichever machine
    // last dispatched to it.
    @Override
    public void onInit() {
      // 初期ステートに遷移
      super.onInit();
      this.transitTo(this.getStateMachine().initialState);
    }

    @Override
    public void onFinal() {
      super.onFinal();

      if (this.getStateMachine().finalStateListener != null) {
        this.getStateMachine().finalStateListener.onArrivedFinalState(this
            .getStateMachine());
      }
    }

    @Override
    public boolean handleEvent(int event, Object arg) {
      // Consuming every event makes finalState the end of each bubbling chain, so events sent
      // while the machine is stopped are absorbed.
      return true;
    }
  };

  /**
   * Starting at finalState makes isRunning false until start.
   */
  private State currentState = finalState;
  private State initialState = null;
  private boolean transiting = false;
  private boolean dispatching = false;
  private OnArrivedFinalStateListener finalStateListener = null;

  /**
   * ステートマシンのインスタンスを生成する.
   * 
   * @param initialState 初期ステート
   */
  public StateMachine(State initialState) {
    this.initialState = initialState;
  }

  /**
   * ステートマシンを開始する.
   */
  public void start() {
    // The INIT goes to finalState, whose onInit transits to initialState; calling start again
    // while running instead sends INIT to the current state's onInit.
    this.sendEvent(EVENT_INIT, null);
  }

  /**
   * ステートマシンを終了する.
   */
  public void finish() {
    // Jumps straight to finalState without running any exit hooks, then notifies the listener.
    this.currentState = finalState;
    if (this.finalStateListener != null) {
      this.finalStateListener.onArrivedFinalState(this);
    }
  }

  /**
   * ステートマシンが稼動中であるかを調べる.
   * 
   * @return trueの場合はステートマシンが稼動中
   */
  public boolean isRunning() {
    return this.currentState != finalState;
  }

  /**
   * イベントを送信する.<br>
   * 稼動中はステートマシンから自動的にイベントを生成することもある(ENTER,EXIT等)<br>
   * 最終ステートに遷移した場合は以後のイベントは送信できない<br>
   * 状態遷移実行中はイベントはスルーされる<br>
   * 
   * @param event 発行するイベント
   */
  public void sendEvent(int event) {
    this.sendEvent(event, null);
  }

  /**
   * イベントを送信する.<br>
   * 稼動中はステートマシンから自動的にイベントを生成することもある(ENTER,EXIT等)<br>
   * 最終ステートに遷移した場合は以後のイベントは送信できない<br>
   * 状態遷移実行中はイベントはスルーされる<br>
   * 
   * @param event 発行するイベント
   * @param arg 追加引数
   */
  public void sendEvent(int event, Object arg) {
    // Events sent from a hook or handler during a dispatch are dropped, not queued.
    if (this.dispatching) {
      return;
    }
    this.currentState.dispatchEvent(this, event, arg);
  }

  /**
   * 最終ステートへ遷移したときのリスナを設定する.
   * 
   * @param l リスナ
   */
  public void setOnArrivedFinalStateListener(OnArrivedFinalStateListener l) {
    this.finalStateListener = l;
  }

  /**
   * ステート.<br>
   * イベントは現在のステートから親ステートへ順に通知される<br>
   * <br>
   * 注意!!!:基本的にこのインターフェイスに対して外部に処理させるのはタブー！！<br>
   * このステートマシンは動作的にダブルディスパッチしているので<br>
   * 外部からイベントを振り分けることで、挙動の見通しが悪くなる<br>
   * <br>
   */
  public static abstract class State {
    private State parent = null;
    /**
     * Set by dispatchEvent, so it stays null until this state first receives an event, and a
     * transition requested before then does nothing.
     */
    private StateMachine machine = null;

    /**
     * 子ステートのコンストラクタ.<br>
     * 
     * @param parent 親ステート
     */
    public State(State parent) {
      this.parent = parent;
    }

    /**
     * 親ステートのコンストラクタ.
     */
    public State() {
      // The default parent is finalState, which makes this a top-level state.
      this(StateMachine.finalState);
    }

    /**
     * 初期化処理.<br>
     * 状態機械を起動した際にその状態において初期処理を行うことができる<br>
     */
    public void onInit() {
    }

    /**
     * 終了処理.<br>
     * 状態機械終了時に状態から抜ける<br>
     * 
     */
    public void onFinal() {
    }

    /**
     * 開始処理.<br>
     * 状態遷移した場合に対象の状態へ遷移した際に呼ばれる<br>
     * 
     */
    public void onEnter() {
    }

    /**
     * 終了処理.<br>
     * 状態遷移した場合に状態から抜ける際に呼ばれる<br>
     */
    public void onExit() {
    }

    /**
     * 次のステートへ遷移する.<br>
     * 次ステートに遷移してonInitが呼ばれる<br>
     * 
     * @param state 次のステート
     */
    protected final void transitTo(State state) {
      if (this.machine == null) {
        return;
      }

      // 状態遷移中は無視
      if (this.machine.transiting) {
        return;
      }

      // イベント振り分け中以外から呼ばれるのは無視
      if (!this.machine.dispatching) {
        // Dispatching is true only inside dispatchEvent, so transitions requested from outside a
        // hook or handler are ignored.
        return;
      }

      // 状態遷移中にする
      this.machine.transiting = true;

      // 現在のステートからこのステートまでEXITを実行する
      State exitedState = this.exitUpTo(this.machine.currentState);

      // 状態遷移する対象の指定が自分自身の場合
      // (自分自身の外部遷移が起きる動作になる)
      if (state == this) {
        // Target is this state: its descendants were already exited by exitUpTo, and this state
        // then exits and re-enters before receiving INIT.
        this.dispatch(this.machine, EVENT_EXIT);

        // 自分に入ることを通知
        this.dispatch(this.machine, EVENT_ENTER);
      } else {
        // 状態遷移する対象のステートが自分の祖先の場合
        if (this.hasAncestor(state)) {
          // Example: current C inside B inside A, with B calling transitTo(A): exitUpTo exits C
          // and returns B, the loop exits B, then A exits and re-enters, A becomes current and
          // gets INIT.
          while (exitedState != state) {
            // 遷移先ステートまでの経路のEXITを実行する
            exitedState.dispatch(this.machine, EVENT_EXIT);

            // 上位ステートへ向かう
            exitedState = exitedState.getParent();
          }

          // 遷移先ステートのEXITを呼び出す
          state.dispatch(this.machine, EVENT_EXIT);

          // 遷移先ステートのENTERを呼び出す
          state.dispatch(this.machine, EVENT_ENTER);
        } else {
          // 現在状態から共通の祖先ステートまでEXITを実行する
          // 共通の祖先ステートから目的ノードまでENTERを実行する
          State parent = this.findCommonAncestor(state);

          // 共通祖先まで行く
          while (exitedState != parent) {
            // まずはEXITを実行
            exitedState.dispatch(this.machine, EVENT_EXIT);

            // 上位の親へ向かう
            exitedState = exitedState.getParent();
          }

          // 共通祖先から遷移先ステートまでENTERを発行
          this.enterPath(parent, state);
        }
      }

      // 状態遷移終了
      this.machine.transiting = false;

      // 状態遷移した新しいステートをセットする
      this.machine.currentState = state;

      // 遷移した新しいステートをINITする
      state.dispatch(this.machine, EVENT_INIT);
    }

    /**
     * 最終ステートへ遷移する.<br>
     * このステートを抜けて親ステートへ遷移し、親ステートのonFinalが呼ばれる<br>
     */
    protected final void transitToFinalState() {
      // Moves one level up, not straight to the root: the parent becomes current and receives
      // EVENT_FINAL, so only a top-level state reaches finalState, whose onFinal fires the
      // listener.
      if (this.machine == null) {
        return;
      }

      // 状態遷移中は無視
      if (this.machine.transiting) {
        return;
      }

      // イベント振り分け中以外から呼ばれるのは無視
      if (!this.machine.dispatching) {
        return;
      }

      // 状態遷移中にする
      this.machine.transiting = true;

      // ステート階層をEXIT
      this.exitUpTo(this.machine.currentState);

      // このステート自身のEXITを呼び出す
      this.dispatch(this.machine, EVENT_EXIT);

      // 状態遷移終了
      this.machine.transiting = false;

      // 状態遷移した新しいステートをセットする
      this.machine.currentState = this.getParent();

      // 遷移した新しいステートをFINALする
      this.machine.currentState.dispatch(this.machine, EVENT_FINAL);
    }

    /**
     * イベント受信.<br>
     * falseを返すとイベントは親ステートへ通知される
     * 
     * @param event イベント
     * @param arg 追加引数
     * @return trueの場合は処理済み、falseの場合は親ステートへ通知する
     */
    public abstract boolean handleEvent(int event, Object arg);

    /**
     * 指定したステートからこのステートまでEXITのみを実行する.
     * 
     * @param exitedPoint EXITを開始するステート
     * @return EXITを停止したステート
     */
    private State exitUpTo(State exitedPoint) {
      State exit = exitedPoint;
      while (exit != this) {
        // Reaching the root means this state is not an ancestor of the start point; the walk stops
        // there without exiting the root and returns it.
        if (exit.parent == null) {
          return exit;
        }

        exit.dispatch(this.machine, EVENT_EXIT);
        exit = exit.parent;
      }
      return exit;
    }

    /**
     * 指定したステートが自分自身または祖先であるかを調べる.
     * 
     * @param state 調べるステート
     * @return 自分自身または祖先の場合はtrue
     */
    private boolean hasAncestor(State state) {
      State s = this;
      while (s != null) {
        if (s == state) {
          return true;
        }
        s = s.getParent();
      }
      return false;
    }

    /**
     * 次状態遷移を行うステートとの共通の祖先を探す.
     * 
     * @return 共通の祖先ステート
     */
    private State findCommonAncestor(State state) {
      // For each ancestor of this state, nearest first, scans the target's whole parent chain, so
      // the first match is the lowest common ancestor; it is null only when the two chains share
      // no state.
      State ancestor = this;
      while (ancestor != null) {
        State target = state;
        while (target != null) {
          if (ancestor == target) {
            return ancestor;
          }
          target = target.getParent();
        }

        ancestor = ancestor.getParent();
      }
      return null;
    }

    /**
     * 共通の祖先から次の状態までENTERを実行する.
     * 
     * @param currentState 共通の祖先ステート
     * @param target 次遷移するステート
     */
    private void enterPath(State currentState, State target) {
      // Recursing on the parent before entering target makes enter hooks run outermost first,
      // excluding currentState itself; e.g. from B to E, where A is the common ancestor and E sits
      // inside D inside A, B exits, then D and E enter.
      if (currentState == target) {
        return;
      }
      this.enterPath(currentState, target.getParent());

      // このステートのENTERを実行
      target.dispatch(this.machine, EVENT_ENTER);
    }

    /**
     * ステートマシンを取得する.
     * 
     * @return ステートマシン
     */
    public final StateMachine getStateMachine() {
      return this.machine;
    }

    /**
     * 自分のステートのイベントを処理する.
     * 
     * @param machine ステートマシン
     * @param event 自動生成イベント
     */
    final void dispatch(StateMachine machine, int event) {
      this.dispatchEvent(machine, event, null);
    }

    /**
     * 自分のステートのイベントを処理する.
     * 
     * @param machine ステートマシン
     * @param event イベント
     * @param arg イベントの追加引数
     */
    final void dispatchEvent(StateMachine machine, int event, Object arg) {
      // This assignment is how states learn their machine; finalState is reassigned on each
      // machine's dispatch.
      this.machine = machine;

      // イベント振り分けに入る(ネストした振り分けは終了時に元の状態へ戻す)
      final boolean outerDispatching = machine.dispatching;
      // While true, transitTo and transitToFinalState may proceed and sendEvent drops incoming
      // events.
      machine.dispatching = true;

      switch (event) {
      case EVENT_INIT:
        this.onInit();
        break;
      case EVENT_ENTER:
        this.onEnter();
        break;
      case EVENT_EXIT:
        this.onExit();
        break;
      case EVENT_FINAL:
        this.onFinal();
        break;
      default:
        // デフォルトイベント(バブルアップ)
        State s = this;
        // The first handleEvent returning true stops the walk; a chain ending at finalState always
        // stops there at the latest.
        do {
          // 処理されなかったイベントは親ステートへ渡す
          if (s.handleEvent(event, arg)) {
            break;
          }

          s = s.parent;
        } while (s != null);
        break;
      }

      // イベント振り分け終了
      machine.dispatching = outerDispatching;
    }

    /**
     * 親ステートを取得する.
     * 
     * @return 親ステート
     */
    final State getParent() {
      return this.parent;
    }

  }

  /**
   * ステートマシンの終了時に呼ばれるリスナ.
   */
  public static interface OnArrivedFinalStateListener {
    /**
     * 最終ステートへ遷移した場合に呼ばれる<br>
     * 
     * @param machine 終了したステートマシン
     */
    public void onArrivedFinalState(StateMachine machine);
  }
}
