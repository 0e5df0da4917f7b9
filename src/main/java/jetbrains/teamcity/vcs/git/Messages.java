/*
 * Static holder of user-visible texts, filled by NLS from the properties bundle named below; each
 * public static field receives the value of the key with the same name.
 */
package jetbrains.teamcity.vcs.git;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the plug-in. The patterns are used with {@link String#format}.
 */
public class Messages extends NLS {
  /**
   * Resolves to messages.properties in this package, together with its locale variants.
   */
  private static final String BUNDLE_NAME = "jetbrains.teamcity.vcs.git.messages";

  public static String CompletePushStrategy_could_not_merge_pattern;
  public static String CompletePushStrategy_merge_commit_pattern;
  public static String PartialPushStrategy_additional_merge_commit_pattern;
  public static String GitSubscriber_branch_switching_job_title;
  public static String GitSubscriber_could_not_initialize_error_message;
  public static String GitSubscriber_delayed_commit_multistatus_title;
  public static String GitSubscriber_diff_editor_remote_content_id;
  public static String GitTeamProvider_no_commits_at_all_error_message;
  public static String GitTeamProvider_push_multistatus_header;
  public static String GitTeamProvider_push_ok_message_pattern;
  public static String GitTeamProvider_push_information_message_pattern;

  static {
    // Runs on first use of the class, so the fields are set before any code reads them.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {
  }
}
