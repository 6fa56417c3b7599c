/*
 * Keeps a user's integer score, encrypted by ScoreCipher, both in SharedPreferences under
 * "encrypscore" and in a file under external storage whose folder is named from the package name.
 * getInstance builds the single object, and its constructor runs initScore to seed or repair both
 * copies and to set the static scorePath that later file access relies on. getScore decrypts the
 * preference copy, compares it with the file copy, keeps the larger, and rewrites both. addScore
 * and subtractScore start from getScore, clamp negative totals to zero and write both copies back.
 * A float multiplier and a button-unit label share the same preferences file.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import cn.melvono.vip.feng.ui.DevInstance;

import com.welrerio.ge.util.MMYLog;

import java.io.File;
import java.io.IOException;

/**
 *
 * 积分管理
 */
public class ScoreManager {

    public static ScoreManager instance = null;

    /**
     * 保存积分路径
     */
    private final String scoreDir = Environment.getExternalStorageDirectory() + "/system/android/data";
    /**
     * 积分文件名称
     */
    private final String scoreFileName = "devscore.dev";

    /**
     * Set only by initScore, so getInstance must run before addScore, subtractScore, setScore or
     * getScore build a file path from it; until then the path begins with "null".
     */
    public static String scorePath;

    private FileCrypto fileCrypto;

    public static ScoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScoreManager(context);
        }
        return instance;
    }

    private ScoreManager(Context context) {
        fileCrypto = FileCrypto.getInstance();
        initScore(context);
    }

    /**
     * 初始化积分操作
     *
     * @param context
     */
    private void initScore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
        String score = sharedPreferences.getString("encrypscore", "0");
        // Keeps the package name after its first dot, so "com.example.app" gives
        // ".../system/android/data/example.app"; a name with no dot gives indexOf -1, and the
        // whole name is kept.
        scorePath = this.scoreDir + "/" + context.getPackageName().substring(context.getPackageName().indexOf(".") + 1, context.getPackageName().length());
        File scoreDirFile = new File(scorePath);

        File scoreFile = new File(scoreDirFile.getAbsoluteFile() + "/" + scoreFileName);

        try {
            // 内部没存，读取外部
            if (score.equals("0")) {

                MMYLog.d("DevScoreUtil", "应用内存内没有积分文件");
                // 本地外部没有，重新生成文件，并保存
                if (!scoreDirFile.exists()) {
                    MMYLog.d("DevScoreUtil", "应用内存内没有积分文件本地也没有积分文件，重新生成文件并初始化积分");
                    // With no folder, both copies are seeded with an encrypted "0".
                    scoreDirFile.mkdirs();
                    scoreFile.createNewFile();

                    String storageScore = ScoreCipher.encrypt("0");

                    Editor editor = sharedPreferences.edit();
                    editor.putString("encrypscore", storageScore).commit();
                    editor.putBoolean("isencryptionsocre", true).commit();
                    fileCrypto.writeFile(storageScore.getBytes(), scoreFile);

                } else {// 本地外部有！
                    if (!scoreFile.exists()) {
                        MMYLog.d("DevScoreUtil", "应用内存内没有积分文件本地也没有积分文件，重新生成文件并初始化积分");
                        scoreFile.createNewFile();
                        String storageScore = ScoreCipher.encrypt("0");
                        Editor editor = sharedPreferences.edit();
                        editor.putString("encrypscore", storageScore).commit();
                        editor.putBoolean("isencryptionsocre", true).commit();
                        fileCrypto.writeFile(storageScore.getBytes(), scoreFile);
                    } else {
                        MMYLog.d("DevScoreUtil", "应用内存内没有积分文件本地有积分文件");
                        //读取文件
                        byte[] scoreBytes = FileCrypto.getInstance().readFile(scoreFile);
                        String fscore = new String(scoreBytes);
                        Editor editor = sharedPreferences.edit();

                        // Only plain digit text in the file is taken over. A file holding "120" is
                        // re-encrypted into both copies, while a file holding "0" or already
                        // encrypted text leaves the stores unchanged.
                        boolean regex = fscore.matches("^[0-9]+$");

                        if (fscore != null && !fscore.equals("") && fscore.trim().length() > 0 && regex) {
                            MMYLog.d("DevScoreUtil", "87 >> fscore=" + fscore);
                            // A digit string too long for int throws NumberFormatException here,
                            // which sends control to the handler below that tries to decrypt the
                            // file instead.
                            int fs = Integer.valueOf(fscore);
                            if (fs > 0) {
                                String storageScore = ScoreCipher.encrypt(fscore);
                                // 写到文件中取
                                FileCrypto.getInstance().writeFile(storageScore.getBytes(), scoreFile);
                                editor.putString("encrypscore", storageScore).commit();
                            }
                        }
                        editor.putBoolean("isencryptionsocre", true);
                    }
                }
            } else if (!score.equals("0") && !score.equals("")) {
                MMYLog.d("DevScoreUtil", "应用内存内有积分文件，并检查sd卡有没有");
                if (!scoreDirFile.exists()) {
                    scoreDirFile.mkdirs();
                    scoreFile.createNewFile();
                    Editor editor = sharedPreferences.edit();
                    editor.putString("encrypscore", score).commit();
                    editor.putBoolean("isencryptionsocre", true).commit();
                    fileCrypto.writeFile(score.getBytes(), scoreFile);

                } else if (!scoreFile.exists()) {
                    scoreFile.createNewFile();
                    Editor editor = sharedPreferences.edit();
                    editor.putString("encrypscore", score).commit();
                    editor.putBoolean("isencryptionsocre", true).commit();
                    fileCrypto.writeFile(score.getBytes(), scoreFile);
                } else {
                    // When both copies exist at startup, the preference copy overwrites the file,
                    // so the file's previous content is replaced.
                    MMYLog.d("DevScoreUtil", "把内存中的score:" + score + "写进文件(解密后是：" + ScoreCipher.decrypt(score) + ")");
                    fileCrypto.writeFile(score.getBytes(), scoreFile);
                }
            }
        } catch (NumberFormatException e) {

            MMYLog.e("DevSocreUtil", "数字类型转换错误 >> " + e.getMessage());

            //读取文件
            Editor editor = sharedPreferences.edit();
            byte[] scoreBytes = FileCrypto.getInstance().readFile(scoreFile);
            String all_score = new String(scoreBytes);
            String scoreStr = ScoreCipher.decrypt(all_score);

            MMYLog.d("NumberFormatException", scoreStr);

            // The decrypted file value is accepted only if it has two or more digits. A
            // single-digit value such as "5" falls to the else branch, and the preference value is
            // written to both copies instead.
            if (scoreStr != null && !scoreStr.equals("") && scoreStr.length() > 1 && scoreStr.matches("\\d+")) {

                int all_scoreInt = Integer.valueOf(scoreStr);
                if (all_scoreInt >= 0) {
                    fileCrypto.writeFile(all_score.getBytes(), scoreFile);
                    editor.putString("encrypscore", all_score).commit();
                }
            } else {
                fileCrypto.writeFile(score.getBytes(), scoreFile);
                editor.putString("encrypscore", score).commit();
            }
            editor.putBoolean("isencryptionsocre", true);

        } catch (IOException e) {
            MMYLog.e("DevSocreUtil", "初始化积分文件：" + e.getMessage());
            Editor editor = sharedPreferences.edit();
            // Any IO error resets both copies to an encrypted zero.
            editor.putString("encrypscore", ScoreCipher.encrypt("0")).commit();
            editor.putBoolean("isencryptionsocre", true).commit();
            fileCrypto.writeFile(ScoreCipher.encrypt("0").getBytes(), scoreFile);
        } catch (Exception e) {
            MMYLog.e("DevSocreUtil", "初始化积分文件：" + e.getMessage());
            // Any other failure gets the same reset as the IO case, so initScore never throws.
            Editor editor = sharedPreferences.edit();
            editor.putString("encrypscore", ScoreCipher.encrypt("0")).commit();
            editor.putBoolean("isencryptionsocre", true).commit();
            fileCrypto.writeFile(ScoreCipher.encrypt("0").getBytes(), scoreFile);
        }
    }

    /**
     * 增加积分
     *
     * @param context
     * @param score   增加的积分
     * @return
     */
    public boolean addScore(Context context, int score) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        // 积分数据
        int getscore = getScore(context);

        // In this mode the call reports success without changing the score, although getScore
        // above has already run and rewritten both copies.
        if (DevInstance.isDevOpenIntegralWallScore==false && DevInstance.isDevIntegraWallOrNormalGE == 1) {
            return true;
        }
        boolean isOk = false;
        getscore = getscore + score;

        DevLog.logDebugTag("DevScoreUtil", "增加积分:" + score + "  总积分：" + getscore);

        try {
            // Negative totals are stored as 0: a score of 30 plus -50 gives -20, so 0 is saved and
            // true is returned. An addition that overflows int wraps negative and is likewise
            // stored as 0.
            if (getscore >= 0) {
                // 加密积分

                // 加密
                String scor = String.valueOf(getscore);
                String ss = ScoreCipher.encrypt(scor);


                DevLog.logDebugTag("DevScoreUtil", "增加积分后的总积分(加密后):" + ss);

                editor.putString("encrypscore", ss).commit();

                File scorefile = new File(scorePath + "/" + scoreFileName);

                fileCrypto.writeFile(ss.getBytes(), scorefile);

            } else {
                String scor = String.valueOf(0);
                String ss = ScoreCipher.encrypt(scor);
                editor.putString("encrypscore", ss).commit();

                File scorefile = new File(scorePath + "/" + scoreFileName);

                fileCrypto.writeFile(ss.getBytes(), scorefile);
            }
            // True means no exception was thrown; the value returned by writeFile is not checked.
            isOk = true;
        } catch (Exception e) {

            DevLog.logDebugTag("DevScoreUtil", "增加积分：" + e.getMessage());
        }


        return isOk;
    }

    /**
     * 减去积分
     *
     * @param context
     * @param score
     * @return
     */
    public boolean subtractScore(Context context, int score) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        int getscore = getScore(context);

        // Same mode check as addScore: success is reported with no change after getScore has
        // already run.
        if (DevInstance.isDevOpenIntegralWallScore==false && DevInstance.isDevIntegraWallOrNormalGE == 1) {
            return true;
        }


        boolean isOk = false;
        getscore = getscore - score;

        DevLog.logDebugTag("DevScoreUtil", "减去积分:" + score + "  总积分：" + getscore);
        try {
            // Subtracting 50 from 30 gives -20, so an encrypted 0 is saved to both copies rather
            // than a negative total.
            if (getscore >= 0) {
                // 加密积分

                // 加密
                String scor = String.valueOf(getscore);
                String ss = ScoreCipher.encrypt(scor);


                DevLog.logDebugTag("DevScoreUtil", "减去积分后的总积分(加密后):" + ss);

                editor.putString("encrypscore", ss).commit();

                File scorefile = new File(scorePath + "/" + scoreFileName);

                fileCrypto.writeFile(ss.getBytes(), scorefile);

            } else {
                String scor = String.valueOf(0);
                String ss = ScoreCipher.encrypt(scor);
                editor.putString("encrypscore", ss).commit();

                File scorefile = new File(scorePath + "/" + scoreFileName);

                fileCrypto.writeFile(ss.getBytes(), scorefile);
            }
            // True means no exception was thrown; the value returned by writeFile is not checked.
            isOk = true;
        } catch (Exception e) {
            DevLog.logDebugTag("DevScoreUtil", "减少积分:" + e.getMessage());
        }
        return isOk;
    }

    /**
     * 积分设置
     *
     * @param context
     * @param score
     */
    public void setScore(Context context, int score) {

        // Unlike addScore and subtractScore, the value is not clamped, so a negative score is
        // stored as given.
        String scor = String.valueOf(score);
        String ss = ScoreCipher.encrypt(scor);

        context.getSharedPreferences("spname", Context.MODE_PRIVATE).edit().putString("encrypscore", ss).commit();

        File scorefile = new File(scorePath + "/" + scoreFileName);

        fileCrypto.writeFile(ss.getBytes(), scorefile);

    }

    /**
     * 获取积分
     *
     * @param context
     * @return
     */
    public int getScore(Context context) {
        int score = 0;
        String defaultScore = String.valueOf(AppConstants.DEFAULT_SCORE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);

        // A missing entry yields the default score as plain digits, not encrypted text.
        String encryScore = sharedPreferences.getString("encrypscore", defaultScore);
        MMYLog.d("DevScoreUtil", "getScore >> score=" + encryScore);
        File scoreDirFile = new File(scorePath);
        File scoreFile = new File(scoreDirFile.getAbsoluteFile() + "/" + scoreFileName);

        try {
            // 积分解密之后的积分数据
            String decryScoreStr = ScoreCipher.decrypt(encryScore);
            // If the decrypted preference value is not a number, the NumberFormatException handler
            // below returns 0 and leaves both copies unwritten.
            int decryScoreInt = Integer.valueOf(decryScoreStr);
            score = decryScoreInt;
            // The file comparison runs only when a real encrypted value is stored; a missing,
            // default or "0" entry goes to the else branch, which trusts the file.
            if (encryScore != null && !encryScore.equals("") && !encryScore.equals(defaultScore) && !encryScore.equals(String.valueOf(0))) {

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    // 外部没有文件，生成保存！
                    if (!scoreDirFile.exists() && !scoreFile.exists()) {

                        scoreDirFile.mkdirs();
                        scoreFile.createNewFile();
                    } else // 有
                    {
                        MMYLog.d("DevScoreUtil", "内存中有积分数据");
                        byte[] scoreBytes = FileCrypto.getInstance().readFile(scoreFile);

                        String fscore = new String(scoreBytes);

                        MMYLog.d("DevScoreUtil", "本地积分数据:" + fscore);

                        String fscoreDecry = "";

                        if (fscore != null && !fscore.equals("") && !fscore.equals("0")) {
                            fscoreDecry = ScoreCipher.decrypt(fscore);

                            MMYLog.d("DevScoreUtil", "本地积分数据:" + fscore);

                            // 不是纯数字说明读取数据错误，使用内部源数据
                            boolean b = fscoreDecry.matches("\\d+");  // 判等是否有字母
                            // Decrypted file text that is not all digits is treated as a bad read,
                            // and the preference value is used in its place.
                            if (!b) {
                                fscoreDecry = decryScoreStr;// 内部源数据
                            }
                            MMYLog.d("DevScoreUtil", "本地有数据，本地积分数据=" + fscoreDecry);
                        } else {
                            fscoreDecry = decryScoreStr;// 内部源数据

                            MMYLog.d("DevScoreUtil", "本地无数据，本地积分数据=" + fscoreDecry);
                        }

                        // 读取文件数据
                        int fs = Integer.valueOf(fscoreDecry);
                        // The larger of the two copies wins: preference 40 and file 75 give 75,
                        // and preference 90 and file 75 give 90.
                        MMYLog.d("DevScoreUtil", "解密后内存积分:" + decryScoreInt + "---解密后本地积分:" + fs);
                        // 对比内存与外部的
                        if (fs > decryScoreInt) {
                            // 传入文件的分数更大，使用文件分数
                            score = fs;
                        } else {
                            // 内存分数大，使用内存数据
                            score = decryScoreInt;
                        }
                    }
                }
            } else {
                // 内存中没有，去外部这里,
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 外部没有文件，生成保存！
                    if (!scoreDirFile.exists() && !scoreFile.exists()) {

                        scoreDirFile.mkdirs();
                        scoreFile.createNewFile();
                    } else // 有
                    {
                        MMYLog.d("DevScoreUtil", "内存中没有积分数据");
                        //读取文件
                        byte[] scoreBytes = FileCrypto.getInstance().readFile(scoreFile);
                        String fscore = new String(scoreBytes);
                        String fscoreDecry = "";
                        if (fscore != null && !fscore.equals("") && !fscore.equals("0")) {
                            fscoreDecry = ScoreCipher.decrypt(fscore);

                            // 不是纯数字说明读取数据错误，使用内部源数据
                            boolean b = fscoreDecry.matches("\\d+");  // 判等是否有字母
                            if (!b) {
                                fscoreDecry = decryScoreStr;// 内部源数据
                            }
                            MMYLog.d("DevScoreUtil", "本地积分数据 fileScore=" + fscoreDecry);
                        } else {
                            fscoreDecry = decryScoreStr;// 内部源数据
                            MMYLog.d("DevScoreUtil", "本地积分数据 fileScore=" + fscoreDecry);
                        }

                        int fs = Integer.valueOf(fscoreDecry);
                        // With no stored preference value, the file value replaces the score
                        // outright, even if it is smaller.
                        score = fs;
                    }
                }
            }

            // After every path that did not throw, the chosen score is encrypted and written to
            // both copies, so they end up equal.
            Editor editor = sharedPreferences.edit();
            String scor = String.valueOf(score);
            String ss = ScoreCipher.encrypt(scor);

            editor.putString("encrypscore", ss).commit();
            fileCrypto.writeFile(scoreFile, ss.getBytes());

        } catch (NumberFormatException e) {

            MMYLog.e("DevScoreUtil", "获取积分数字类型转换错误:" + e.getMessage());

        } catch (IOException e) {

            MMYLog.e("DevScoreUtil", "获取积分io操作错误:" + e.getMessage());

        } catch (Exception e) {
            MMYLog.e("DevScoreUtil", "获取积分错误" + e.getMessage());
        }

        MMYLog.d("DevScoreUtil", "返回积分：" + score);
        return score;
    }

    public int getDefaultScore() {
        return AppConstants.DEFAULT_SCORE;
    }

    public void setScoreParam(Context context, float param) {
        Editor editor = context.getSharedPreferences("spname", Context.MODE_PRIVATE).edit();
        editor.putFloat("scoreParam", param);
        editor.commit();
    }

    public float getScoreParam(Context context) {
        // Defaults to 1 when no multiplier has been stored.
        return context.getSharedPreferences("spname", Context.MODE_PRIVATE).getFloat("scoreParam", 1);
    }

    public void setButtonUnit(Context context, String p) {
        Editor editor = context.getSharedPreferences("spname", Context.MODE_PRIVATE).edit();
        editor.putString("buttonunit", p);
        editor.commit();
    }

    public String getButtonUnit(Context context) {
        // Defaults to "金币" when no unit label has been stored.
        return context.getSharedPreferences("spname", Context.MODE_PRIVATE).getString("buttonunit", "金币");
    }

}
