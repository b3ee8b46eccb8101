package com.brilabex.extensibility;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.testing.WebAppServer;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;

import org.junit.jupiter.api.Test;

class ScratchAdminBTest {
	@Test
	void scratch() throws Exception {
		WebAppServer.start();
		ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		File from = new File("/tmp/adminB-ext/src");
		ITransactionState t = TransactionFactory.createTransactionState();
		t.start();
		try {
			ImportedEntityCollection c = ExtensionPackageUtilities.loadExtensionMetadata(new File(from, "metadata.xml"));
			ExtensionPackage x = ExtensionPackageUtilities.initializeExtensionPackage(c);
			ExtensionPackageUtilities.validateExtensionPackage(x);
			System.out.println("VALID");
			System.out.println("ROOTS " + ExtensionPackageConstants.getCommonWebLocation() + " " + ExtensionPackageConstants.getWebInfLibLocation());
			ExtensionPackageUtilities.installExtensionPackage("TestExt", from, new File(ExtensionPackageConstants.getExtensionPackageRootLocation(), "TestExt"));
			t.success();
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		} finally {
			t.commit();
		}
	}
}
