/*
 * Reports named analytics events through the UMeng MobclickAgent, using the application context
 * from MainApplication. A single lazily created instance is shared, and both creating it and
 * sending are synchronized, so events from several threads go out one at a time. Each UMengEvent
 * constant returns a fixed string from toString, and that string is the event id sent.
 */
package com.quaravel.campussecret.network;

import com.androidquery.util.AQUtility;
import com.umeng.analytics.MobclickAgent;
import com.quaravel.campussecret.MainApplication;

public class UMeng {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static UMeng instance = null;

	public synchronized static UMeng getInstance() {

		if (instance == null) {
			instance = new UMeng();
		}
		return instance;
	}

	private UMeng() {
	}

	/**
	 * Flushes right after recording so the event is sent now rather than left in the agent's
	 * cache.
	 */
	public synchronized void SendEvent(UMengEvent umevent) {
		MobclickAgent.onEvent(MainApplication.getContext(), umevent.toString());
		MobclickAgent.flush(MainApplication.getContext());
		// The same id goes to the debug log, which shows what was reported.
		AQUtility.debug("友盟上报：" + umevent.toString());

	}

	/**
	 * The reported id comes from each constant's literal, not from its name, so renaming a
	 * constant without editing its literal leaves the id unchanged. A new constant should override
	 * toString the same way, or else it reports its name through Enum.toString.
	 */
	public static enum UMengEvent {
		Start_Reg {
			@Override
			public String toString() {
				return "Start_Reg";
			}
		},
		Start_Login {
			@Override
			public String toString() {
				return "Start_Login";
			}
		},
		Start_Skip {
			@Override
			public String toString() {
				return "Start_Skip";
			}
		},
		Start_Skip_InputSchool {
			@Override
			public String toString() {
				return "Start_Skip_InputSchool";
			}
		},
		Start_Skip_SelectSchool {
			@Override
			public String toString() {
				return "Start_Skip_SelectSchool";
			}
		},
		Start_Skip_Timeline {
			@Override
			public String toString() {
				return "Start_Skip_Timeline";
			}
		},
		Start_Skip_Timeline_Reg {
			@Override
			public String toString() {
				return "Start_Skip_Timeline_Reg";
			}
		},
		Reg_Validate {
			@Override
			public String toString() {
				return "Reg_Validate";
			}
		},
		Reg_Submit_Profile {
			@Override
			public String toString() {
				return "Reg_Submit_Profile";
			}
		},
		Reg_Submit_Profile_Timeline {
			@Override
			public String toString() {
				return "Reg_Submit_Profile_Timeline";
			}
		},
		Reg_Login {
			@Override
			public String toString() {
				return "Reg_Login";
			}
		},
		Login_Submit {
			@Override
			public String toString() {
				return "Login_Submit";
			}
		},
		Login_ResetPwd {
			@Override
			public String toString() {
				return "Login_ResetPwd";
			}
		},
		ResetPwd_Validate {
			@Override
			public String toString() {
				return "ResetPwd_Validate";
			}
		},
		RegsetPwd_Submit {
			@Override
			public String toString() {
				return "RegsetPwd_Submit";
			}
		},
		Profile_School {
			@Override
			public String toString() {
				return "Profile_School";
			}
		},
		Profile_Academy {
			@Override
			public String toString() {
				return "Profile_Academy";
			}
		},
		Profile_Time {
			@Override
			public String toString() {
				return "Profile_Time";
			}
		},
		Profile_Submit_1st {
			@Override
			public String toString() {
				return "Profile_Submit_1st";
			}
		},
		Profile_Submit_2nd {
			@Override
			public String toString() {
				return "Profile_Submit_2nd";
			}
		},
		Profile_Feedback {
			@Override
			public String toString() {
				return "Profile_Feedback";
			}
		},
		Secret_New {
			@Override
			public String toString() {
				return "Secret_New";
			}
		},
		Secret_Del {
			@Override
			public String toString() {
				return "Secret_Del";
			}
		},
		Secret_Remove {
			@Override
			public String toString() {
				return "Secret_Remove";
			}
		},
		Secret_Report {
			@Override
			public String toString() {
				return "Secret_Report";
			}
		},
		Secret_Show {
			@Override
			public String toString() {
				return "Secret_Show";
			}
		},
		Secret_Click {
			@Override
			public String toString() {
				return "Secret_Click";
			}
		},
		Comment_New {
			@Override
			public String toString() {
				return "Comment_New";
			}
		},
		Comment_Del {
			@Override
			public String toString() {
				return "Comment_Del";
			}
		},
		Comment_Remove {
			@Override
			public String toString() {
				return "Comment_Remove";
			}
		},
		Comment_Report {
			@Override
			public String toString() {
				return "Comment_Report";
			}
		},
		Secret_Like_Add {
			@Override
			public String toString() {
				return "Secret_Like_Add";
			}
		},
		Secret_Like_Subtraction {
			@Override
			public String toString() {
				return "Secret_Like_Subtraction";
			}
		},
		Limit_ValidationSent {
			@Override
			public String toString() {
				return "Limit_ValidationSent";
			}
		},
		Limit_ValidationExpired {
			@Override
			public String toString() {
				return "Limit_ValidationExpired";
			}
		}
	}

}
