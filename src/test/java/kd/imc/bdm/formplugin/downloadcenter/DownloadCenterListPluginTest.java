/*
 * Checks the download-center list: which rows user 1 sees, which files a download opens, and that
 * user 2 without permission gets an error. setUp uploads two small files to the attachment service
 * and seeds six rows that differ in applicant, handlestate, file source and delstate. The files
 * helper turns each opened URL into name=content by reading the file it points to.
 */
package kd.imc.bdm.formplugin.downloadcenter;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;

public class DownloadCenterListPluginTest extends FormTest {

    @Before
    public void setUp() throws Exception {
        // The returned upload keys become the fileurl and detail_url values of the seeded rows.
        String a = FileServiceFactory.getAttachmentFileService().upload("a.txt", "A".getBytes(StandardCharsets.UTF_8));
        String b = FileServiceFactory.getAttachmentFileService().upload("b.txt", "B".getBytes(StandardCharsets.UTF_8));
        // Row 21 keeps its file on the row, row 22 in its file_detail entry, row 23 has no file,
        // row 24 has handlestate 1, row 25 belongs to user 2 and row 26 has delstate 0.
        data("{'bos_user':[{'id':1,'isadmin':true},{'id':2}],'bdm_download_center':["
            + "{'id':21,'applicant':1,'handlestate':'2','filename':'一.txt','fileurl':'" + a + "'},"
            + "{'id':22,'applicant':1,'handlestate':'2','file_detail':[{'detail_url':'" + b + "','detail_file_name':'二.txt'}]},"
            + "{'id':23,'applicant':1,'handlestate':'2'},{'id':24,'applicant':1,'handlestate':'1','fileurl':'" + a + "'},"
            + "{'id':25,'applicant':2,'handlestate':'2','filename':'五.txt','fileurl':'" + a + "'},"
            + "{'id':26,'applicant':1,'delstate':'0'}]}");
    }

    private static List<String> files(FormView view) throws Exception {
        List<String> result = new java.util.ArrayList<>();
        for (String url : view.getOpenedUrls()) {
            // Paths.get(new URI(url)) requires file URIs, and the file name shows the download
            // name, such as 一.txt, rather than the uploaded a.txt.
            result.add(Paths.get(new URI(url)).getFileName() + "=" + new String(Files.readAllBytes(Paths.get(new URI(url)))));
        }
        return result;
    }

    /** only the user's live rows are listed; finished rows are copied to the temp cache and opened, once each */
    @Test
    public void downloadOpensTheFilesOfFinishedRows() throws Exception {
        FormView view = open("bdm_download_center");
        // Row 25 of user 2 and row 26 with delstate 0 are left out of the list.
        assertEquals(Arrays.asList(21L, 22L, 23L, 24L),
            view.getListRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        assertEquals(false, view.getVisible().get("close"));
        view.select(21L, 22L, 23L, 24L);
        view.operate("btn_download");
        // Only rows 21 and 22 open a file, because row 23 has none and row 24 is not in
        // handlestate 2; each file appears once.
        assertEquals(Arrays.asList("一.txt=A", "二.txt=B"), files(view));
        assertEquals(Collections.emptyList(), view.getNotifications());
    }

    /** without the download permission the download fails with the plug-in's message */
    @Test
    public void downloadWithoutPermissionFails() {
        // Switching the request user to 2 before opening leaves only row 25 in the list.
        RequestContext.get().setUserId("2");
        FormView view = open("bdm_download_center");
        view.select(25L);
        view.operate("btn_download");
        assertEquals(Arrays.asList("error: 下载失败！"), view.getNotifications());
        assertEquals(1, view.getListRows().size());
    }
}
